/*
 * Full-screen winner screen: it plays a sound, shows Global.WinnerCodeTMP as text and sets a
 * background image cached in Global. Global.WinnerIsShow is true from creation until the first
 * touch. The background is decoded from Global.WinnerMessageImageAddress only while
 * Global.WinnerMessageChanged is set, and later shows reuse Global.WinnerMessageCache. The first
 * touch asks the controller to show the screen saver, clears the flag and finishes.
 */
package ca.sydano.epollver4.android;

import Controller.Global;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class WinnerActivity extends AppCompatActivity {
    /**
     * Makes the exit in onTouchEvent run once, even if more touch events arrive before finish
     * takes effect.
     */
    private boolean once = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.TaskId = this.getTaskId();
        Global.WinnerIsShow = true;
        once = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_winner);
       // Reports activity to the controller, as the other screens do on input.
       Global.Controller().ScreenSaverInterupt();
        //------show winner message
        MediaPlayer mpw = MediaPlayer.create(WinnerActivity.this, R.raw.winner);
        // The player is released in its completion listener, after the sound has played once.
        mpw.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mpw.start();

        LinearLayout winnerLayoutid = (LinearLayout) findViewById(R.id.winnerLayoutid);
        Global.Controller().winnerActivity =this;

        TextView winnerCodeTextView = (TextView) findViewById(R.id.winnerCodeTextView);
        // The code is shown as a plain decimal, for example 123456 as "123456", with no padding or
        // grouping.
        winnerCodeTextView.setText(Long.toString(Global.WinnerCodeTMP ));


        if (Global.WinnerMessageChanged )
        {
            File WinnerMessageImage = new File(Global.WinnerMessageImageAddress());
            if(WinnerMessageImage.exists()) {

                Bitmap myBitmap = BitmapFactory.decodeFile(WinnerMessageImage.getAbsolutePath());
                Global.WinnerMessageCache = new BitmapDrawable(getResources(),myBitmap);
                // The flag is cleared only after a successful decode, so a missing file is retried
                // on the next show.
                Global.WinnerMessageChanged=false;
            }
        }
        if (Global.WinnerMessageCache != null)
        {
            winnerLayoutid.setBackground(Global.WinnerMessageCache);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!once) {
            once=true;
            // The screen saver is requested before the flag is cleared and the activity closes.
            Global.Controller().ShowScreenSaverNow();
            Global.WinnerIsShow = false;
            finish();
        }
        return false;
    }
}
