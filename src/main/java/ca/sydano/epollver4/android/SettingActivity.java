/*
 * Settings screen that keeps the display on and reports each touch and key press to the controller
 * through ScreenSaverInterupt.
 */
package ca.sydano.epollver4.android;

import Controller.Global;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setting);

    }


    /**
     * dispatchTouchEvent sees every touch before child views do, so touches handled by children
     * also count. A touch that no child consumes reaches onTouchEvent too and is reported a second
     * time.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Global.Controller().ScreenSaverInterupt();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Global.Controller().ScreenSaverInterupt();

        return super.onTouchEvent(event);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key presses that reach the activity are reported; the key is then handled as usual.
        Global.Controller().ScreenSaverInterupt();
        return super.onKeyDown(keyCode, event);
    }
}
