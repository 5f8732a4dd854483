/*
 * Robolectric tests of the login screen and the background work it starts: online login, a wrong
 * password, offline login against rows stored by an earlier online login, auto-login followed by
 * the kiosk exit, the tablet exit, the GPSTracker service and the periodic sync. Each test starts
 * from LoginActivity through the base class helpers, drives a login or a service callback, and
 * then checks three things: the static state in Global, the Sugar database rows and the latest
 * toast. Global is static and shared by the whole app, so each assertion reads it right after the
 * action that sets it.
 */
package ca.sydano.epollver4.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Controller.Global;

import Model.DB.Appsetting;
import Model.DB.Form;
import Model.DB.User;
import Model.Enum.UserStatus;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import utility.GPSTracker;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void onlineLoginStoresUserAndOpensFormList() throws Exception {
        LoginActivity login = startApp();
        typeLogin(login, "ali", "ali123");
        // The intent is the one the login screen launched; Global and the database are read only
        // after it, once the online path has stored its results.
        Intent next = nextStarted(login);
        assertEquals(FormListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UserStatus.ValidInServer, Global.UserStatus);
        assertEquals("a1b2c3", Global.UserId);
        // The row is looked up by its USERNAME column, so the online path must have saved the
        // server's user into the local User table, with its first name.
        assertEquals("علی", User.find(User.class, "USERNAME = ?", "ali").get(0).Firstname);
        // The app settings also keep the username; the offline and auto-login tests depend on
        // these stored credentials.
        assertEquals("ali", Global.Controller().GetAppSettingData().Username);
        assertEquals("ارتباط با سرور برقرار است", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordStaysOnLoginWithMessage() throws Exception {
        LoginActivity login = startApp();
        typeLogin(login, "ali", "wrong");
        // Waiting for any toast first avoids comparing against null, which getTextOfLatestToast
        // gives before a toast has been shown.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ارتباط با سرور برقرار نیست \n کاربر در بانک اطلاعات Offline اعتبار ندارد", ShadowToast.getTextOfLatestToast());
        // A null next activity means the login screen stays in front; with no earlier successful
        // login for these credentials, the offline check fails too, which leaves NotValid.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(UserStatus.NotValid, Global.UserStatus);
    }

    @Test
    public void offlineLoginFindsTheStoredUser() throws Exception {
        // The first online login stores ali's row and credentials locally; stopping the server
        // then forces the next login down the offline path.
        loginToFormList("ali", "ali123");
        server.stop();
        LoginActivity login = startApp();
        typeLogin(login, "ali", "ali123");
        assertEquals(FormListActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(UserStatus.ValidInDataBase, Global.UserStatus);
        assertEquals("ارتباط با سرور برقرار نیست\n فعالیت کاربر به صورت Offline است", ShadowToast.getTextOfLatestToast());

        // sara never logged in on this device, so no stored row matches and the offline check
        // fails with the same toast as a wrong password.
        typeLogin(login, "sara", "sara123");
        waitFor(() -> "ارتباط با سرور برقرار نیست \n کاربر در بانک اطلاعات Offline اعتبار ندارد".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void autoLoginThenKioskExitReturnsToLogin() throws Exception {
        // With stored credentials and AutoLogin set, starting the app logs in without typing, and
        // the first started activity is the form list.
        storeCredentials("ali", "ali123");
        Global.AutoLogin = true;
        LoginActivity login = startApp();
        Intent formListIntent = nextStarted(login);
        assertEquals(UserStatus.ValidInServer, Global.UserStatus);
        // The form list is built from the exact intent the login screen started, so it gets the
        // same extras.
        FormListActivity formList = Robolectric.buildActivity(FormListActivity.class, formListIntent).setup().get();
        settle();

        // The kiosk exit clears AutoLogin, so the relaunched login screen asks for credentials
        // again; it then restarts LoginActivity and finishes the list.
        formList.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        assertFalse(Global.AutoLogin);
        assertEquals(LoginActivity.class.getName(), shadowOf(formList).getNextStartedActivity().getComponent().getClassName());
        assertTrue(formList.isFinishing());
    }

    @Test
    public void tabletExitClearsStoredCredentials() throws Exception {
        // KioskMode false selects the tablet path of the exit item.
        Global.KioskMode = false;
        FormListActivity formList = loginToFormList("ali", "ali123");
        SecurityManager previous = System.getSecurityManager();
        // While this manager is installed, any System.exit call throws a SecurityException instead
        // of ending the test JVM; the empty checkPermission allows every other check, including
        // restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            formList.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        } finally {
            // The finally block puts back the earlier manager even when the exit throws, so later
            // tests run without the override.
            System.setSecurityManager(previous);
        }
        // The settings row still exists after the exit, but its username and password are now
        // empty strings.
        Appsetting setting = Global.Controller().GetAppSettingData();
        assertEquals("", setting.Username);
        assertEquals("", setting.Password);
        assertTrue(formList.isFinishing());
    }

    @Test
    public void gpsTrackerSetsLocationAndShowsItInTheNotification() throws Exception {
        LoginActivity login = startApp();
        // Starting the app asks for the GPSTracker service; Robolectric only records that start,
        // so the test builds and drives its own instance below.
        assertEquals(GPSTracker.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The permission and an enabled GPS provider are set before create(), so the tracker finds
        // a usable provider; noLocationProviderShowsToast covers the opposite case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) login.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ServiceController<GPSTracker> service = Robolectric.buildService(GPSTracker.class).create();
        GPSTracker tracker = service.get();
        // A second start keeps one loop: four rounds without a fix would restart the service.
        tracker.onStartCommand(null, 0, 1);
        tracker.onStartCommand(null, 0, 2);
        // Five seconds without a fix must not bring up the re-initialise toast that the test
        // checks for.
        shadowOf(login.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertFalse(ShadowToast.showedToast("مقدار دهی دوباره GPS"));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.7);
        location.setLongitude(51.4);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the registered listeners; idle() then runs the posted
        // callbacks, so Global holds the coordinates.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(login.getMainLooper()).idle();
        assertEquals(35.7, Global.LocationLAT, 0);
        assertEquals(51.4, Global.LocationLNG, 0);

        // Five more seconds let the loop refresh the foreground notification, whose title joins
        // latitude and longitude with a comma and a space: 35.7 and 51.4 give "35.7, 51.4".
        shadowOf(login.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Notification notification = shadowOf(tracker).getLastForegroundNotification();
        assertEquals("35.7, 51.4", notification.extras.getString(Notification.EXTRA_TITLE));

        // Stopped, the service takes back its location updates and its loop.
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // Resetting LocationLAT to 0 brings back the no-fix state, so a loop still running over
        // the next twenty seconds would show the toast checked next.
        Global.LocationLAT = 0;
        shadowOf(login.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
        assertFalse(ShadowToast.showedToast("مقدار دهی دوباره GPS"));
    }

    @Test
    public void noLocationProviderShowsToast() throws Exception {
        LoginActivity login = startApp();
        LocationManager locationManager = (LocationManager) login.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network off, creating the service is enough to set the static
        // canGetLocation to false and toast a request to enable location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildService(GPSTracker.class).create();
        assertFalse(GPSTracker.canGetLocation);
        assertEquals("لطفا دسترسی مکان یاب (location) را فعال کنید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startEnqueuesPeriodicSyncThatSyncs() throws Exception {
        // Stored credentials let the periodic worker log in and sync on its own; it is enqueued as
        // unique work named PeriodicSync and tagged with its class name.
        storeCredentials("ali", "ali123");
        startApp();
        WorkInfo work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("PeriodicSync").get().get(0);
        assertTrue(work.getTags().contains("utility.PeriodicSync"));
        // Polls until the worker has stored the two forms, then checks through UserStatus that the
        // worker's own login reached the server.
        waitFor(() -> Form.count(Form.class) == 2);
        assertEquals(UserStatus.ValidInServer, Global.UserStatus);
    }
}
