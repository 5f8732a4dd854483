/*
 * Service that listens to the GPS and network location providers and publishes the chosen fix to
 * Global.LocationLAT and Global.LocationLNG. Its constructor takes the controller's loginActivity
 * as context and starts tracking at once. startUsingGPS checks the providers and permission,
 * registers this object as the listener and seeds the fix from the last known locations.
 * onLocationChanged keeps a new fix only when isBetterLocation accepts it, and restarts tracking
 * while a coordinate is zero. onStartCommand runs a five-second loop that retries tracking and
 * refreshes the foreground notification.
 */
package utility;

import Controller.Global;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import ca.sydano.epollver4Kiosk.R;

public class GPSTracker extends Service implements LocationListener {

    /**
     * One id is used both to create the channel and to build each notification, so the two must
     * match.
     */
    public static final String CHANNEL_ID = "ePollGPSForegroundServiceChannel";
    /**
     * Static, so failed rounds are counted across service instances.
     */
    private static int RestartCounter = 0;

    /**
     * 3,600,000 ms.
     */
    private static final int SIXTY_MINUTES =  1000 * 60 * 60;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean isGPSStarted = false;

    /**
     * Static, so every instance and canGetLocation() read one shared flag.
     */
    public static boolean canGetLocation = false;
    Location location;
    double latitude;
    double longitude;
    /**
     * Updates are requested at most once per second (1000 ms) and for moves of 1 metre or more.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    /**
     * 300,000 ms; isBetterLocation rejects a fix older than the current one by more than this.
     */
    private static final int FIVE_MINUTES =  1000 * 60 * 5  ;

    protected LocationManager locationManager = null;
    /**
     * Context taken from the controller's loginActivity, not the service itself; permission
     * requests cast it to Activity.
     */
    private final Context mContext ;
    protected Toast mToast;
    /**
     * Runs the polling loop posted in onStartCommand; onStartCommand and onDestroy clear it.
     */
    private final Handler handler = new Handler();

    public GPSTracker() {
        mContext = Global.Controller().loginActivity;
        startUsingGPS();
        try {
            // Read after startUsingGPS has run, so a toast appears when neither provider is
            // enabled or the start failed early.
            if (!canGetLocation) {
                Toast.makeText(mContext,"لطفا دسترسی مکان یاب (location) را فعال کنید",   Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isLocationOld() {
        // Check if location is older than an hour
        long timeDelta = System.currentTimeMillis() - location.getTime();
        return timeDelta > SIXTY_MINUTES;
    }
    /**
     * Takes the GPS last-known fix unless it is missing or loses to the network one. It then
     * replaces location only when isBetterLocation prefers the winner over the current fix.
     */
    private void whatIsBestLocation() {
        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);


            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // Note that this could be the last known location with
            // Location Manager API, which can be null.
            Location bestLocation = gpsLocation;
            // When both last-known fixes are null, bestLocation ends up null and location is left
            // unchanged.
            if (gpsLocation == null || !isBetterLocation(gpsLocation, networkLocation)) {
                bestLocation = networkLocation;
            }

            if (bestLocation != null && isBetterLocation(bestLocation, location)) {
                location = bestLocation;
            }

        }
    }
    public void startUsingGPS() {
        try {
            // Set before any work; it is cleared only by the catch below or by stopUsingGPS.
            isGPSStarted = true;
            locationManager = (LocationManager) this.mContext
                    .getSystemService(LOCATION_SERVICE);
            if (locationManager == null) {
                Log.e("GPSTracker", "LocationManager is null, cannot start GPS");
                Toast.makeText(Global.Controller().loginActivity,"LocationManager is null, cannot start GPS",Toast.LENGTH_SHORT).show();
                return;
            }


            isGPSEnabled = locationManager != null
                    && locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager != null
                    && locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled == false && isNetworkEnabled == false) {
                // no network provider is enabled
                canGetLocation = false;
                Toast.makeText(Global.Controller().loginActivity,"GPS, Network dissabled",Toast.LENGTH_SHORT).show();
                return;
            }
            canGetLocation = true;

            if (ActivityCompat.checkSelfPermission(this.mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without either permission, this only asks for them with request code 1. No
                // listener is registered until startUsingGPS runs again after the grant.
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {

                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("GPS Enabled", "GPS Enabled");
                    Location gpsLocation = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLocation != null) {
                        // Any GPS last-known fix seeds latitude, longitude and location before the
                        // network provider is checked.
                        latitude = gpsLocation.getLatitude();
                        longitude = gpsLocation.getLongitude();
                        this.location = gpsLocation;
                    }
                }
                if (isNetworkEnabled ) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");
                    Location networkLocation = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (networkLocation != null) {
                        // A smaller accuracy value means a tighter radius. For example, GPS at 20
                        // m and network at 15 m lets the network fix replace the GPS one, while
                        // GPS at 10 m keeps it.
                        if (this.location == null || this.location.getAccuracy() > networkLocation.getAccuracy()) {
                            latitude = networkLocation.getLatitude();
                            longitude = networkLocation.getLongitude();
                            this.location = networkLocation;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure marks tracking as not started; listeners registered before the exception
            // stay in place.
            isGPSStarted = false;
            e.printStackTrace();
        }
    }
    /**
     * Stop using GPS listener Calling this function will stop using GPS in your
     * app
     * */

    public void stopUsingGPS() {
        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.removeUpdates(GPSTracker.this);
            // Clearing the manager makes whatIsBestLocation do nothing until startUsingGPS fetches
            // it again.
            locationManager = null;
            isGPSStarted = false;
        }
    }

    /**
     * Shows an alert asking the user to enable location access.
     * */
    public static void showSettingsAlert(Activity activity) {
        // Static so any activity can show it; the confirm button's handler is empty, so the dialog
        // just closes.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("تنظیمات مکان یاب");
        alertDialog.setMessage("لطفا دسترسی مکان یاب (location) را فعال کنید");
        alertDialog.setPositiveButton("تایید",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Rules in order: no current fix means true; more than five minutes older means false;
     * otherwise accepted when accuracy is no worse. Example: a fix 3 minutes older at 8 m against
     * 10 m gives delta -2 and true. A fix 1 second newer at 12 m gives +2 and false.
     */
    protected boolean isBetterLocation(Location location,
                                       Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyOlder = timeDelta < -FIVE_MINUTES;

        // If the new location is more than five minutes older, it must be
        // worse
        if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is at least as accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                .getAccuracy());
        return accuracyDelta <= 0;
    }

    @Override
    public void onLocationChanged(Location location) {

        // The first fix is always kept because this.location starts null.
        if( isBetterLocation(location, this.location)){
            this.location = location;
        }
        if( this.location != null) {
            Global.LocationLAT = this.location.getLatitude();
            Global.LocationLNG = this.location.getLongitude();
        }
        else
        {
            restartGPS();
        }
        // A coordinate equal to 0 counts as no position and triggers a restart on each update.
        if( Global.LocationLAT == 0 || Global.LocationLNG  == 0 ) {
            restartGPS();
        }
    }
    public void restartGPS() {
        startUsingGPS();
    }
    /**
     * Null-safe comparison: two null providers are equal, and null against a name is not.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public boolean canGetLocation() {
        // Returns the static flag, so this reflects the last provider event seen by any instance.
        return this.canGetLocation;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling either provider clears the flag, even if the other is still on.
        this.canGetLocation = false;
    }

    @Override
    public void onProviderEnabled(String provider) {
        this.canGetLocation = true;
        // Re-running startUsingGPS re-reads which providers are on and registers the listener for
        // them.
        startUsingGPS();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service can only be started, not bound.
        return null;
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. Creating one again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "ePoll GPS Tracker",
                    NotificationManager.IMPORTANCE_HIGH
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();

        // A repeated start replaces the running loop instead of adding another one.
        handler.removeCallbacksAndMessages(null);
        // every five seconds: restart tracking while no position is known and refresh the foreground notification
        handler.post(new Runnable() {
            @Override
            public void run() {
                if( Global.LocationLAT == 0 || Global.LocationLNG  == 0 ) {
                    restartGPS();
                    RestartCounter++;
                    // The counter grows once per round while a coordinate is zero: rounds at 0, 5,
                    // 10 and 15 seconds reach 4. The login activity then restarts the service, and
                    // the count starts over.
                    if( RestartCounter == 4){
                        Toast.makeText(Global.Controller().loginActivity, "مقدار دهی دوباره GPS", Toast.LENGTH_SHORT).show();
                        Global.Controller().loginActivity.ReStartGPStrackingService();
                        RestartCounter = 0;
                    }
                }
                else {
                    // Any round with a known position resets the count, so only consecutive failed
                    // rounds lead to a service restart.
                    RestartCounter =0 ;

                }


                // The notification title shows the shared coordinates, for example "12.5, 45.25",
                // or "0.0, 0.0" before any fix.
                String Input   = Global.LocationLAT + ", "+ Global.LocationLNG;
                Notification notification = new NotificationCompat
                        .Builder(Global.Controller().loginActivity, CHANNEL_ID)
                        .setContentTitle(Input)
                        .setContentText("ePoll GPS tracker is On")
                        .setSmallIcon(R.drawable.epoll_logo )
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSilent(true)
                        .build();

                // Reusing id 1 updates the same notification each round instead of posting a new
                // one.
                startForeground(1, notification);
                // The task reposts itself; the loop ends only when onStartCommand or onDestroy
                // clears the handler.
                handler.postDelayed(this, 5*1000 );


            }
        });

        // START_STICKY asks the system to recreate the service if it is killed; the loop does not
        // read the intent, which can then be null.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The loop is stopped before the listener is removed, so no restartGPS round runs during
        // teardown.
        handler.removeCallbacksAndMessages(null);
        stopUsingGPS();
        super.onDestroy();
    }
}
