package ca.sydano.epollver4.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import Controller.Global;

import Model.DB.Appsetting;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.orm.SugarContext;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServerStub;
import utility.GPSTracker;

/**
 * Starts the server stand-in on loopback with Global pointed at it, sets the static state of Global
 * that the tests read, and initializes WorkManager as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ServerStub server;

    @Before
    public void startServerAndResetState() throws Exception {
        server = ServerStub.start(new File("stubs/data"), 0);
        Field controller = Global.class.getDeclaredField("controller");
        controller.setAccessible(true);
        controller.set(null, null);
        Global.ServerBaseAddressDefault = server.address();
        Global.KioskMode = true;
        Global.AutoLogin = false;
        Global.DissableGPS = true;
        Global.HaveLicense = false;
        Global.FirstRun = true;
        Global.IsOnline = false;
        Global.UserStatus = null;
        Global.UserLocationList = null;
        Global.ActiveUserFormList = null;
        Global.AnswerFilesList.clear();
        Global.FormEntryIsShow = false;
        Global.WinnerIsShow = false;
        Global.DownloadingApp = false;
        Global.FormListTabLastState = 1;
        Global.LocationLAT = 0;
        Global.LocationLNG = 0;
        Global.Zoom = 0;
        GPSTracker.canGetLocation = false;
        Application app = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    @After
    public void stopTimersAndServer() throws Exception {
        settle();
        server.stop();
    }

    /** Runs the main looper until the condition holds; the controller's threads post their UI work there. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The latest activity that the app asked to start, waited for; permission requests are passed over. */
    protected static Intent nextStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()));
        return next[0];
    }

    protected static LoginActivity startApp() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the user name and password into the login screen and presses login. */
    protected static void typeLogin(LoginActivity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.userNameEditText)).setText(userName);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Stores credentials as an earlier login would, before the app starts. */
    protected static void storeCredentials(String userName, String password) {
        SugarContext.init(RuntimeEnvironment.getApplication());
        Appsetting setting = new Appsetting();
        setting.Username = userName;
        setting.Password = password;
        setting.Kioskmode = Global.KioskMode;
        setting.Havelicense = Global.HaveLicense;
        setting.Screensavertime = Global.ScreenSaverTimeDefault;
        setting.Recivetimerinterval = Global.ReciveTimerIntervalDefault;
        setting.save();
    }

    /** Stops the controller's timers and waits for a sync they started. */
    protected static void settle() throws Exception {
        Global.Controller().DissableTimers();
        waitFor(() -> !Global.Controller().islock);
    }

    /** Logs in, syncs and downloads the forms and tour locations as the licensed app would. */
    protected static FormListActivity loginWithDownloadedForms() throws Exception {
        FormListActivity formList = loginToFormList("ali", "ali123");
        Global.Controller().TryToSendRecive();
        Global.Controller().DownloadAllHtmlForms();
        Global.Controller().DownloadAllTourLocations();
        return formList;
    }

    /** Logs in from the launcher and builds the form list that the login opens. */
    protected static FormListActivity loginToFormList(String userName, String password) throws Exception {
        LoginActivity login = startApp();
        typeLogin(login, userName, password);
        Intent intent = nextStarted(login);
        FormListActivity formList = Robolectric.buildActivity(FormListActivity.class, intent).setup().get();
        settle();
        return formList;
    }
}
