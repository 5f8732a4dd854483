/*
 * Full-screen screen saver that keeps the display on and shows a background image cached in
 * Global. On creation it records its task id in Global and registers itself with the controller.
 * It decodes the image from Global.ScreenSaverImageAddress only while Global.ScreenSaverChanged is
 * set, and later launches reuse Global.ScreenSaverCache. A touch outside the top-left corner
 * returns to the interrupted screen, and repeated corner taps open the form list.
 */
package ca.sydano.epollver4.android;

import Controller.Global;

import Model.Enum.FormType;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class ScreenSaverActivity extends AppCompatActivity {
    /**
     * Corner taps counted since this activity was created; once makes sure only the first exit
     * path that fires runs.
     */
    private int touchCounter = 0;
    private boolean once = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.TaskId =this.getTaskId();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_screen_saver);
        touchCounter =0 ;
        once=false;

        LinearLayout screenSaverLayoutid = (LinearLayout) findViewById(R.id.screenSaverLayoutid);
        Global.Controller().screenSaverActivity =this;
        if (Global.ScreenSaverChanged )
        {
            File ScreenSaverImage = new File(Global.ScreenSaverImageAddress());
            if(ScreenSaverImage.exists()) {

                Bitmap myBitmap = BitmapFactory.decodeFile(ScreenSaverImage.getAbsolutePath());
                Global.ScreenSaverCache = new BitmapDrawable(getResources(),myBitmap);
                // The flag is cleared only after a successful decode. A missing file leaves it
                // set, so the next launch tries again while any older cached image stays in use.
                Global.ScreenSaverChanged=false;
            }
        }
        if (Global.ScreenSaverCache != null)
        {
            screenSaverLayoutid.setBackground(Global.ScreenSaverCache);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // more than ten taps in the top-left corner leave the screen saver for the form list
            if (x<100 && y<100 )
            {
                touchCounter ++;
                // Each corner touch event (x and y under 100 pixels) adds one, so the eleventh one
                // exits; corner touches never take the ordinary exit below.
                if (touchCounter>10 && !once) {
                    once=true;
                    Global.HideFormListActionbar = false;
                    Global.Controller().ActivityShow(FormType.FormList, Global.Controller().loginActivity);
                    // Finishing here avoids leaving the screen saver under the form list.
                    finish();
                }
                return false;

            }

            if (!once) {
                // The first touch outside the corner finishes the screen saver, reports activity,
                // then asks the controller to show the screen that was interrupted.
                once=true;
                finish();
                Global.Controller().ScreenSaverInterupt();
                Global.Controller().ShowActivityAfterScreenSaverIntrupt();
                return false;
            }

        }
        catch (Exception ex)
        {

        }
        // Exceptions are swallowed, and every path returns false.
        return false;
    }
}
