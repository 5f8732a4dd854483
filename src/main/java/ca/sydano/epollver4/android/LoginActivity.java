/*
 * Launcher screen that prepares the app's global state and database, then logs a user in. onCreate
 * records the storage path and initializes the Sugar ORM and its tables. It fills Global with app,
 * OS and device details and the screen size class, reads and loads the stored settings, restarts
 * the GPS service and schedules the periodic sync. Credentials, typed in or stored by an earlier
 * login, go to the controller's CheckUser on a background thread, and any result but NotValid
 * opens the form list.
 */
package ca.sydano.epollver4.android;

import Controller.Global;

import Model.DB.Appsetting;
import Model.Enum.FormType;
import Model.Enum.LayoutSize;
import Model.Enum.UserStatus;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.orm.SugarContext;
import com.orm.SugarDb;

import java.util.concurrent.TimeUnit;

import utility.GPSTracker;
import utility.PeriodicSync;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Gives the controller a reference to this screen.
        Global.Controller().loginActivity = this;
        // No trailing slash: the path builders in Global add their own.
        Global.SetApplicationStartPath(getExternalFilesDir(null).getPath());

        // Sugar has to be initialized before the SugarDb helper is built and before any settings
        // are read below; the helper's table creation then runs on the open database.
        SugarContext.init(this);
        SugarDb db = new SugarDb(this);
        db.onCreate(db.getDB());

        try {
            // If the package lookup fails, AppVersion keeps its previous value and the exception
            // is only printed.
            Global.AppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Global.AndroidVersion = Build.VERSION.RELEASE;
        Global.DeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // LayoutSize's constants follow the screen size classes SMALL (1) to XLARGE (4).
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Zero means the size class is undefined, so DisplayLayoutSize keeps its previous value;
        // NORMAL (2), for example, selects values()[1].
        if (screenSize > 0)
            Global.DisplayLayoutSize = LayoutSize.values()[screenSize - 1];

        // Read before LoadAppSettingData runs; its credentials drive the auto-login at the end of
        // onCreate.
        Appsetting storedSetting = Global.Controller().GetAppSettingData();
        Global.Controller().LoadAppSettingData();
        ReStartGPStrackingService();
        // KEEP leaves an already scheduled "PeriodicSync" in place, so recreating this screen does
        // not restart its period; 15 minutes is also WorkManager's minimum periodic interval.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("PeriodicSync", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(PeriodicSync.class, 15, TimeUnit.MINUTES).build());

        // Declared final so the click listener below can read the fields.
        final EditText userName = (EditText) findViewById(R.id.userNameEditText);
        final EditText password = (EditText) findViewById(R.id.passwordEditText);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Login(userName.getText().toString(), password.getText().toString());
            }
        });

        // Auto-login needs the global flag and a stored row with a non-empty user name; otherwise
        // the screen waits for the button.
        if (Global.AutoLogin && storedSetting != null && !storedSetting.Username.isEmpty())
            Login(storedSetting.Username, storedSetting.Password);
    }

    /**
     * CheckUser does network I/O and shows its own messages, so it runs off the UI thread.
     */
    private void Login(final String userName, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any status except NotValid counts as success; on NotValid nothing happens and
                // the login screen stays.
                if (Global.Controller().CheckUser(userName, password, true) != UserStatus.NotValid) {
                    // Starting the next activity has to happen on the UI thread, not on this
                    // worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.Controller().ActivityShow(FormType.FormList, LoginActivity.this);
                        }
                    });
                }
            }
        }).start();
    }

    public void ReStartGPStrackingService() {
        // Stopping first means startService brings up a fresh service even when one is already
        // running.
        stopService(new Intent(this, GPSTracker.class));
        startService(new Intent(this, GPSTracker.class));
    }
}
