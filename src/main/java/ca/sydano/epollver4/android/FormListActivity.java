/*
 * Shows the signed-in user's forms and scheduled locations in three tabs: a form list, a list of
 * due locations and a map. It opens a form's entry page only after GPS, distance and schedule
 * checks pass. onCreate blocks rooted devices outside kiosk mode, starts Sugar ORM, prepares the
 * window and the map asset folder, wires the tabs and restores the last tab from
 * Global.FormListTabLastState. refreshFormList and refreshLocationList turn
 * Global.ActiveUserFormList and the tour locations into row maps in reverse order, so every click
 * handler maps a row back with size - 1 - position. Most shared state lives in Global statics, and
 * the activity stores itself in Global.Controller().formListActivity, which DownloadNewApp and the
 * GPS settings prompt use as their context.
 */
package ca.sydano.epollver4.android;

import Controller.Global;

import Model.DB.Tourlocation;
import Model.Enum.EntryValidationStatus;
import Model.Enum.FormType;
import Model.View.FormViewModel;
import Model.View.UserLocationViewModel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.orm.SugarContext;
import com.orm.SugarDb;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import utility.GPSTracker;
import utility.LazyAdapter;
import utility.LazyAdapterLocation;
import utility.Utils;

public class FormListActivity extends AppCompatActivity {
    /**
     * Form rows, rebuilt by refreshFormList in reverse order of Global.ActiveUserFormList.
     */
    ListView listview;
    AlertDialog.Builder alert;
    /**
     * Location rows, rebuilt by refreshLocationList in reverse order of Global.UserLocationList.
     */
    ListView locationListview;
    private LinearLayout tab1;
    private LinearLayout tab2;
    private LinearLayout tab3;
    /**
     * formListV, locationListV and mapListV are the three tab bodies. resetTabBackground hides all
     * three, and each selectTab method then shows one.
     */
    private View formListV;
    private View locationListV;
    private View tab1View;
    private View tab2View;
    private View tab3View;
    private View mapListV;
    private TextView tab1TextView;
    private TextView tab2TextView;
    private TextView tab3TextView;
    /**
     * Captured in onCreateOptionsMenu and null until then, which is why updateOfflineOnlineStatus
     * checks it first.
     */
    Menu mainMenu;


    /**
     * Immersive sticky lets a swipe show the bars briefly before they hide again. The flags are
     * applied again in onResume because leaving and returning to the activity can bring the bars
     * back.
     */
    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with SugarContext.init in onCreate, so the ORM context lives exactly as long as
        // this activity.
        SugarContext.terminate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root check runs only outside kiosk mode. The dialog does not stop onCreate: setup
        // goes on underneath it until OK is pressed.
        if (!Global.KioskMode) {
            if (isDeviceRooted()) {
                showRootWarningAndCloseApp();
            }
        }

        // Sugar ORM must be initialised before any database access, including the tour location
        // query that refreshLocationList makes further down.
        SugarContext.init(this);
        SugarDb db = new SugarDb(this);
        SQLiteDatabase sqLiteDatabase = db.getDB();
        // Calling the helper's onCreate directly makes the schema step run on every launch, not
        // only when the database file is first created.
        db.onCreate(sqLiteDatabase);

        hideNavigationBar();
        // Stores this activity's task id in a global so that other code can refer to this task.
        Global.TaskId = getTaskId();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Global.KioskMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if (Global.HideActionbarStatusInKioskMode) {
                // On the first run the action bar is left alone; onResume clears FirstRun after
                // the first resume. Both checked exceptions are only printed, so setup continues
                // either way.
                if (!Global.FirstRun)
                    try {
                        Global.Controller().HideActionBar();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
        } else {
            // Outside kiosk mode the bundled "Map" asset folder is copied into the app's external
            // files directory.
            File externalFilesDir = getExternalFilesDir(null);
            // Create the destination directory if it doesn't exist
            File destinationDir = new File(externalFilesDir, "Map");
            // The copy runs only when the folder is absent, so once the folder exists later
            // launches skip it even if an earlier copy logged a failure. If mkdirs fails, the copy
            // is still attempted.
            if (!destinationDir.exists()) {
                boolean created = destinationDir.mkdirs();
                if (!created) {
                    // Handle the error if the directory creation fails
                    Log.e("CopyAssetFolder", "Failed to create directory: " + destinationDir.getAbsolutePath());
                }
                // Call the function to copy assets to device memory
                boolean success = Utils.CopyAssetFolder(getAssets(), "Map", destinationDir.getAbsolutePath());
                if (!success) {
                    Log.e("CopyAssetFolder", "Failed to copy assets to directory: " + destinationDir.getAbsolutePath());
                }
            }
        }

        setContentView(R.layout.activity_form_list);

        ActionBar mActionBar = getSupportActionBar();

        mActionBar.setLogo(R.mipmap.ic_launcher);
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);


        listview = (ListView) findViewById(R.id.formlistView);
        locationListview = (ListView) findViewById(R.id.LocationlistView);
        // Registers this instance globally. DownloadNewApp and GPSTracker.showSettingsAlert take
        // it from there as their context.
        Global.Controller().formListActivity = FormListActivity.this;

        tab1TextView = (TextView) findViewById(R.id.tab1Text);
        tab2TextView = (TextView) findViewById(R.id.tab2Text);
        tab3TextView = (TextView) findViewById(R.id.tab3Text);

        tab1TextView.setTypeface(Global.FontYekanBold);
        tab2TextView.setTypeface(Global.FontYekanBold);
        tab3TextView.setTypeface(Global.FontYekanBold);

        tab1 = (LinearLayout) findViewById(R.id.tab1);
        tab2 = (LinearLayout) findViewById(R.id.tab2);
        tab3 = (LinearLayout) findViewById(R.id.tab3);

        tab1View = findViewById(R.id.tab1View);
        tab2View = findViewById(R.id.tab2View);
        tab3View = findViewById(R.id.tab3View);

        formListV = findViewById(R.id.formlist);
        locationListV = findViewById(R.id.locationList);
        mapListV = findViewById(R.id.fragment_container);


        // Kiosk mode hides the tab strip and the location and map bodies. Only the form list body
        // is left as the layout or a restored tab set it.
        if (Global.KioskMode) {
            tab1.setVisibility(View.GONE);
            tab2.setVisibility(View.GONE);
            tab3.setVisibility(View.GONE);

            tab1View.setVisibility(View.GONE);
            tab2View.setVisibility(View.GONE);
            tab3View.setVisibility(View.GONE);

            locationListV.setVisibility(View.GONE);
            mapListV.setVisibility(View.GONE);
        }


        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab1();
            }
        });

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab2();
            }
        });
        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab3();
            }
        });
        // Restore the tab that was selected last
        if (Global.FormListTabLastState == 1) {
            // A stored value outside 1 to 3 matches no branch, so no tab is highlighted and each
            // body keeps its layout visibility.
            selectTab1();
        } else if (Global.FormListTabLastState == 2) {
            selectTab2();
        } else if (Global.FormListTabLastState == 3) {
            selectTab3();
        }

        // Builds the location rows on every create, even when tab 2 was just restored and
        // selectTab2 has already built them.
        refreshLocationList();


        // Replace the fragment in the container
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The map fragment is added even in kiosk mode, where its container is hidden.
        transaction.replace(R.id.fragment_container, new MapFragment());
        transaction.commit();

        // Asks for fine location under request code 1. Distance checks only have a fix to work
        // with once this is granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }
    private boolean isDeviceRooted() {
        // The checks short-circuit, so the su command runs only when both file checks find
        // nothing.
        return checkForSuBinary() || checkForSuperUserApk() || canExecuteSuCommand();
    }


    private boolean checkForSuBinary() {
        String[] paths = {
                "/system/bin/",
                "/system/xbin/",
                "/sbin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/data/local/"
        };
        for (String path : paths) {
            // Each directory ends with '/', so appending "su" gives full paths such as
            // "/system/bin/su".
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean checkForSuperUserApk() {
        File file1 = new File("/system/app/Superuser.apk");
        File file2 = new File("/system/app/SuperSU.apk");
        // Looks only at these two fixed paths.
        return file1.exists() || file2.exists();
    }

    /**
     * Runs which for su. Any line of output counts as found. Any exception, for example when which
     * is absent, yields false, and the finally block destroys the process on every path.
     */
    private boolean canExecuteSuCommand() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private void showRootWarningAndCloseApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("اخطار");
        builder.setMessage("سیستم عامل این گوشی روت شده است و به دلایلی امنیتی شما مجاز به استفاده از ایپل در حالت روت نمی باشید");
        // Not cancelable, so back or an outside tap cannot dismiss it. The only way out is OK,
        // which exits.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closeApp();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void closeApp() {
        // finish ends this screen first, then the controller's ApplicationExit runs.
        finish();
        Global.Controller().ApplicationExit();
    }

    private void selectTab1() {
        // Records the tab so onCreate can restore it. The form list is rebuilt on every selection.
        Global.FormListTabLastState = 1;
        refreshFormList();
        // resetTabBackground hides all bodies, so it must run before the form list is shown below;
        // in the other order the body would be hidden again.
        resetTabBackground();

        tab1.setBackgroundColor(getResources().getColor(R.color.epollMainTitle));
        tab1View.setBackgroundColor(getResources().getColor(R.color.epolllightPersianGreen));

        formListV.setVisibility(View.VISIBLE);
    }

    private void selectTab2() {
        Global.FormListTabLastState = 2;

        // The location list is rebuilt only if it was never built. Otherwise the rows keep the
        // distances and remaining days from the last refresh.
        if (Global.UserLocationList == null) {
            refreshLocationList();
        }

        resetTabBackground();
        tab2.setBackgroundColor(getResources().getColor(R.color.epollMainTitle));
        tab2View.setBackgroundColor(getResources().getColor(R.color.epolllightPersianGreen));

        locationListV.setVisibility(View.VISIBLE);
    }

    private void selectTab3() {

        // The map tab triggers no refresh; it just shows the container holding MapFragment.
        Global.FormListTabLastState = 3;

        resetTabBackground();
        tab3.setBackgroundColor(getResources().getColor(R.color.epollMainTitle));
        tab3View.setBackgroundColor(getResources().getColor(R.color.epolllightPersianGreen));

        mapListV.setVisibility(View.VISIBLE);
    }

    /**
     * Sets every tab and its underline to the unselected colour and hides all three bodies. Each
     * selectTab method then highlights and shows its own.
     */
    private void resetTabBackground() {
        tab1.setBackgroundColor(getResources().getColor(R.color.epollSelect));
        tab2.setBackgroundColor(getResources().getColor(R.color.epollSelect));
        tab3.setBackgroundColor(getResources().getColor(R.color.epollSelect));

        tab1View.setBackgroundColor(getResources().getColor(R.color.epollSelect));
        tab2View.setBackgroundColor(getResources().getColor(R.color.epollSelect));
        tab3View.setBackgroundColor(getResources().getColor(R.color.epollSelect));

        formListV.setVisibility(View.GONE);
        locationListV.setVisibility(View.GONE);
        mapListV.setVisibility(View.GONE);
    }


    @Override
    public void onResume() {
        super.onResume();
        hideNavigationBar();
        // Timers are enabled on every resume. onStop disables them again, but only outside kiosk
        // mode.
        Global.Controller().EnableTimers();
        // In kiosk mode after the first run, HideFormListActionbar works as a one-shot: a false
        // value shows the bar once and is set back to true, so the next resume hides it. Every
        // other case only clears FirstRun.
        if (Global.KioskMode && !Global.FirstRun) {
            if (Global.HideFormListActionbar) {
                getSupportActionBar().hide();
            } else {
                Global.HideFormListActionbar = true;
                getSupportActionBar().show();
            }
        } else {
            Global.FirstRun = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // In kiosk mode the timers keep running while the activity is stopped.
        if (!Global.KioskMode) {
            Global.Controller().DissableTimers();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch passes through here before any view sees it, so every touch resets the
        // screen saver.
        Global.Controller().ScreenSaverInterupt();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only for touches no view consumed, so such a touch calls ScreenSaverInterupt a
        // second time after dispatchTouchEvent.
        Global.Controller().ScreenSaverInterupt();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each key press also resets the screen saver before normal key handling.
        Global.Controller().ScreenSaverInterupt();
        return super.onKeyDown(keyCode, event);
    }


    public void DownloadNewApp(String t) {
        // Uses the globally registered activity as the dialog context, which onCreate sets to this
        // instance.
        alert = new AlertDialog.Builder(Global.Controller().formListActivity);
        alert.setTitle("دریافت نسخه جدید");
        alert.setMessage("لطفا برنامه را بروزرسانی کنید");
        alert.setPositiveButton("موافقم", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String package_name = "ca.sydano.epollver4";
                // The positive button opens the app's store page for this package through a
                // generic ACTION_VIEW intent. The negative button only cancels the dialog.
                String link = "https://cafebazaar.ir/app/" + package_name + "?l=fa";
                Uri uri = Uri.parse(link);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        alert.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    public void updateOfflineOnlineStatus() {
        // Does nothing until the options menu exists. After that, the user icon switches between a
        // white and a red drawable according to Global.IsOnline.
        if (mainMenu != null)
            if (Global.IsOnline) {
                mainMenu.findItem(R.id.user_menu_icon).setIcon(R.drawable.whiteuser);
            } else {
                mainMenu.findItem(R.id.user_menu_icon).setIcon(R.drawable.reduser);
            }
    }

    /**
     * Rebuilds Global.UserLocationList from the tour locations, keeps only those due within six
     * days, orders them, binds reversed rows to locationListview and sets the row and route click
     * handlers.
     */
    public void refreshLocationList() {

        UserLocationViewModel userLocationViewModel;
        List<Tourlocation> tourlocationList;
        // Any failure while building the list is logged and the location rows are emptied, so no
        // row is left pointing into the changed list.
        try {
            // Reuses the existing list object, so any other holder of Global.UserLocationList sees
            // it emptied and refilled.
            if (Global.UserLocationList == null) {
                Global.UserLocationList = new ArrayList<UserLocationViewModel>();
            } else {
                Global.UserLocationList.clear();
            }

            tourlocationList = Global.Controller().GetTourlLocations();

            if (tourlocationList != null) {
                // RowNumber counts every tour location, including those filtered out below. If the
                // first two are dropped, the third one listed still gets Id 3.
                int RowNumber = 0;
                for (Tourlocation tl : tourlocationList) {
                    RowNumber++;
                    userLocationViewModel = new UserLocationViewModel();
                    userLocationViewModel.Id = Long.valueOf(RowNumber);
                    userLocationViewModel.Code = tl.Code;
                    userLocationViewModel.Locationname = tl.Locationname;
                    userLocationViewModel.Responsiblename = tl.Responsiblename;
                    userLocationViewModel.Grade = tl.Grade;
                    userLocationViewModel.Phonenumber = tl.Phonenumber;
                    userLocationViewModel.Province = tl.Province;
                    userLocationViewModel.City = tl.City;
                    userLocationViewModel.State = tl.State;
                    userLocationViewModel.Fulladdress = tl.Fulladdress;
                    userLocationViewModel.Latlng = tl.Latlng;
                    userLocationViewModel.Alloweddistance = tl.Alloweddistance;
                    userLocationViewModel.Distance = 0;
                    // Distance stays 0 unless GPSTracker reports location available and Latlng
                    // holds exactly two comma-separated parts, for example "12.5,-3.25". A
                    // malformed number throws NumberFormatException, and a null Latlng throws too;
                    // both end in the outer catch.
                    if (GPSTracker.canGetLocation && userLocationViewModel.Latlng.isEmpty() == false) {
                        String[] latlong = userLocationViewModel.Latlng.split(",");
                        if (latlong.length == 2) {
                            double lat = Double.parseDouble(latlong[0]);
                            double lng = Double.parseDouble(latlong[1]);
                            // Measured from the current global fix. If no fix has arrived, that
                            // fix is (0,0) and the distance is measured from there.
                            userLocationViewModel.Distance = Utils.distance(Global.LocationLAT, Global.LocationLNG, lat, lng);
                        }
                    }

                    userLocationViewModel.UserId = tl.UserId;
                    userLocationViewModel.Username = tl.Username;
                    userLocationViewModel.Formid = tl.Formid;
                    userLocationViewModel.Formname = tl.Formname;
                    userLocationViewModel.Firstdate = tl.Firstdate;

                    Calendar calendarNow = Calendar.getInstance();
                    calendarNow.set(Calendar.HOUR_OF_DAY, 0);
                    calendarNow.set(Calendar.MINUTE, 0);
                    calendarNow.set(Calendar.SECOND, 0);
                    calendarNow.set(Calendar.MILLISECOND, 0);


                    Calendar calendarLastUpdate = Calendar.getInstance();
                    // A null Firstdate makes setTime throw, which ends the whole refresh in the
                    // outer catch.
                    calendarLastUpdate.setTime(tl.Firstdate);
                    calendarLastUpdate.set(Calendar.HOUR_OF_DAY, 0);
                    calendarLastUpdate.set(Calendar.MINUTE, 0);
                    calendarLastUpdate.set(Calendar.SECOND, 0);
                    calendarLastUpdate.set(Calendar.MILLISECOND, 0);


                    // Both dates are cut to local midnight, so the difference is a whole number of
                    // days, give or take the hour of a daylight saving change, which the rounding
                    // takes up. Example: first date 10 days ago gives 10 * 86,400,000 ms, so
                    // diffDays is 10.
                    long diff = calendarNow.getTimeInMillis() - calendarLastUpdate.getTimeInMillis();
                    // IsBefore is set when the first date lies after today, which gives a negative
                    // diff.
                    boolean IsBefore = false;
                    if (diff < 0) {
                        IsBefore = true;
                        diff = Math.abs(diff);
                    }
                    long diffDays = Math.round(diff / (24 * 60 * 60 * 1000.0));

                    // The schedule repeats every Duration days, and dayInCycle is the position
                    // inside the current cycle. Example with Duration 7: 10 days since the first
                    // date gives dayInCycle 3, so 4 days remain.
                    long dayInCycle = diffDays % tl.Duration;
                    // The remainder above throws ArithmeticException when Duration is 0, ending
                    // the refresh in the outer catch.
                    long HowLongDayRemain = tl.Duration - dayInCycle;
                    // For a future first date, the days remaining are the days until it, and
                    // diffDays keeps that value for the filter. Example: 3 days ahead gives a
                    // remainder of 3 and diffDays 3, so it is listed. A past date resets diffDays
                    // to 0, so only the remainder is filtered.
                    if (IsBefore) {
                        HowLongDayRemain = diffDays;
                    } else {
                        diffDays = 0;
                    }
                    // For a past first date, a full cycle left means today is a due day. Example
                    // with Duration 7 and first date 14 days ago: dayInCycle 0, remainder 7, which
                    // becomes 0 and shows as today.
                    HowLongDayRemain = !IsBefore && HowLongDayRemain == tl.Duration ? 0 : HowLongDayRemain;

                    // The value is never negative here: a future date is at least one day away,
                    // and a past one gives 0 to Duration - 1.
                    userLocationViewModel.HowLongDayRemain = HowLongDayRemain;
                    userLocationViewModel.Column1 = tl.Column1;
                    userLocationViewModel.Column2 = tl.Column2;
                    userLocationViewModel.Column3 = tl.Column3;
                    userLocationViewModel.Column4 = tl.Column4;
                    userLocationViewModel.Column5 = tl.Column5;
                    userLocationViewModel.Column6 = tl.Column6;
                    userLocationViewModel.Column7 = tl.Column7;
                    userLocationViewModel.Column8 = tl.Column8;
                    userLocationViewModel.Column9 = tl.Column9;
                    userLocationViewModel.Column10 = tl.Column10;
                    userLocationViewModel.Column11 = tl.Column11;
                    userLocationViewModel.Column12 = tl.Column12;
                    userLocationViewModel.Column13 = tl.Column13;
                    userLocationViewModel.Column14 = tl.Column14;
                    userLocationViewModel.Column15 = tl.Column15;
                    userLocationViewModel.Column16 = tl.Column16;
                    userLocationViewModel.Column17 = tl.Column17;
                    userLocationViewModel.Column18 = tl.Column18;
                    userLocationViewModel.Column19 = tl.Column19;
                    userLocationViewModel.Column20 = tl.Column20;

                    // Only locations due within the next six days are listed. A future first date
                    // 10 days ahead is dropped.
                    if (HowLongDayRemain < 7 && diffDays < 7)
                        Global.UserLocationList.add(userLocationViewModel);
                }
            }


            // Collections.sort is stable, so sorting by distance and then by days remaining, both
            // descending, orders by days with the farther location first among ties. Example: A(2
            // days, 50), B(0, 300), C(0, 20) ends as A, B, C.
            Collections.sort(Global.UserLocationList, new Comparator<UserLocationViewModel>() {
                @Override
                public int compare(UserLocationViewModel c1, UserLocationViewModel c2) {
                    return Double.compare(c2.Distance, c1.Distance);
                }
            });

            Collections.sort(Global.UserLocationList, new Comparator<UserLocationViewModel>() {
                @Override
                public int compare(UserLocationViewModel c1, UserLocationViewModel c2) {
                    return Long.compare(c2.HowLongDayRemain, c1.HowLongDayRemain);
                }
            });
            UserLocationViewModel userLocationViewModel2;
            int locationCount = Global.UserLocationList.size();
            ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
            // Rows are built from the end, so the example above shows C, B, A: row 0 is the
            // soonest due and, among those, the nearest.
            for (int i = locationCount - 1; i > -1; i--) {
                HashMap<String, String> map = new HashMap<String, String>();
                userLocationViewModel2 = Global.UserLocationList.get(i);
                map.put("Id", String.valueOf(userLocationViewModel2.Id));
                map.put("Code", userLocationViewModel2.Code);
                map.put("LocationName", userLocationViewModel2.Locationname);
                map.put("ResponsibleName", userLocationViewModel2.Responsiblename);
                map.put("Grade", userLocationViewModel2.Grade);
                map.put("FullAddress", userLocationViewModel2.Fulladdress);
                map.put("LatLng", userLocationViewModel2.Latlng);
                map.put("FormId", String.valueOf(userLocationViewModel2.Formid));
                map.put("FormName", userLocationViewModel2.Formname);

                // 0, 1 and 2 days get fixed words. Any other count is shown as the number followed
                // by a fixed suffix.
                if (userLocationViewModel2.HowLongDayRemain == 0) {
                    map.put("FirstDate", "امروز");
                } else if (userLocationViewModel2.HowLongDayRemain == 1) {
                    map.put("FirstDate", "فردا");
                } else if (userLocationViewModel2.HowLongDayRemain == 2) {
                    map.put("FirstDate", " پس فردا");
                } else
                    map.put("FirstDate", userLocationViewModel2.HowLongDayRemain + " روز بعد");

                map.put("AllowedDistance", String.valueOf(userLocationViewModel2.Alloweddistance));

                result.add(map);

            }
            LazyAdapterLocation adapter2 = new LazyAdapterLocation(this, result);
            locationListview.setAdapter(adapter2);
            // Rows are read back through Global.UserLocationList at click time, so a later refresh
            // changes what a row points to.
            locationListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    try {
                        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        FormViewModel SelectedForm = null;
                        // Undoes the reversed row order. With 3 locations, row 0 gives index 2.
                        int posi = Global.UserLocationList.size() - 1 - position;
                        long formId = Global.UserLocationList.get(posi).Formid;
                        for (FormViewModel fvlm : Global.ActiveUserFormList) {
                            if (fvlm.FormId.longValue() == formId) {
                                SelectedForm = fvlm;
                                break;
                            }
                        }
                        // Overwrites the shared GPSTracker.canGetLocation flag on each click. The
                        // next refresh's distance step reads that same flag.
                        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            GPSTracker.canGetLocation = true;
                        } else {
                            GPSTracker.canGetLocation = false;
                        }

                        // A form can open only with the GPS provider on, in kiosk mode or with GPS
                        // globally disabled. Otherwise the settings prompt is shown.
                        if (GPSTracker.canGetLocation || Global.KioskMode || Global.DissableGPS) {
                            // Warns when the form needs GPS and no fix has arrived, with (0,0)
                            // treated as no fix. A location whose form is not in
                            // ActiveUserFormList skips this warning.
                            if (SelectedForm != null && !SelectedForm.DisableGpsSignal && !Global.KioskMode && !Global.DissableGPS && Global.LocationLAT == 0 && Global.LocationLNG == 0) {
                                Toast.makeText(FormListActivity.this,
                                        "برای دریافت سیگنال GPS، در فضای باز قرار بگیرید",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                posi = Global.UserLocationList.size() - 1 - position;
                                Global.CurrentUserFormByLocation = Global.UserLocationList.get(posi);
                                // The distance limit applies only when Alloweddistance is set. A
                                // location without coordinates has Distance 0 and passes. Example:
                                // a distance of 250 shows a toast with 250 and returns.
                                if (Global.CurrentUserFormByLocation.Alloweddistance) {
                                    if (Global.CurrentUserFormByLocation.Distance > 100) {
                                        Toast.makeText(FormListActivity.this,
                                                "شما از مکان مورد نظر حدود " + (long) Global.CurrentUserFormByLocation.Distance + " متر فاصله دارید.",
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }

                                Long id_ = Global.UserLocationList.get(posi).Formid;
                                // Only a remainder of 0, meaning due today, opens the entry page.
                                // Any later day shows a toast instead.
                                if (Global.UserLocationList.get(posi).HowLongDayRemain < 1) {
                                    Global.Controller().ShowEntryPage(id_);
                                } else {
                                    Toast.makeText(FormListActivity.this,
                                            "زمان پاسخ گویی هنوز فرا نرسیده است",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            GPSTracker.showSettingsAlert(Global.Controller().formListActivity);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });


            adapter2.setOnRouteClickListener(new LazyAdapterLocation.OnRouteClickListener() {
                @Override
                public void onRouteClick(int position) {
                    // Uses the same reversed mapping as the row click. A Latlng without exactly
                    // two parts does nothing.
                    int posi = Global.UserLocationList.size() - 1 - position;
                    String LatLng = Global.UserLocationList.get(posi).Latlng;
                    String[] latlngToken = LatLng.split(",");
                    if (latlngToken.length == 2) {
                        double latdes = Double.parseDouble(latlngToken[0]);
                        double lngdes = Double.parseDouble(latlngToken[1]);
                        OpenRoute(latdes, lngdes);
                    }
                }
            });


        } catch (Throwable e) {
            // Clears the rows so that no row refers to the partly rebuilt list. The error message
            // is logged under the tag "Error".
            locationListview.setAdapter(null);
            Log.e("Error", e.getMessage());
        }
    }

    public void OpenRoute(double latdes, double lngdes) {
        // Locale.ENGLISH keeps a '.' as the decimal separator on every device locale. Example:
        // 12.5, -3.25 gives "geo:12.500000,-3.250000?q=12.500000,-3.250000(Destination)".
        String geoUriString = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(Destination)", latdes, lngdes, latdes, lngdes);
        Uri geoUri = Uri.parse(geoUriString);

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
        startActivity(mapIntent);
    }

    /**
     * Applies the same GPS, distance and schedule gates as a location row click, but starts from a
     * form id instead of a row.
     */
    public void OpenForm(Long FormId) {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            FormViewModel SelectedForm = null;
            for (FormViewModel fvlm : Global.ActiveUserFormList) {
                // Objects.equals compares the Long values, where == would compare boxed
                // references. A null FormId matches only a null FormId.
                if (Objects.equals(fvlm.FormId, FormId)) {
                    SelectedForm = fvlm;
                    break;
                }
            }

            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                GPSTracker.canGetLocation = true;
            } else {
                GPSTracker.canGetLocation = false;
            }
            if (GPSTracker.canGetLocation || Global.KioskMode || Global.DissableGPS) {
                if (SelectedForm != null && !SelectedForm.DisableGpsSignal && !Global.KioskMode && !Global.DissableGPS && Global.LocationLAT == 0 && Global.LocationLNG == 0) {
                    Toast.makeText(FormListActivity.this,
                            "برای دریافت سیگنال GPS، در فضای باز قرار بگیرید",
                            Toast.LENGTH_LONG).show();
                } else {
                    Global.CurrentUserFormByLocation = null;

                    // The match is against the location's form. The list ends with the soonest
                    // due and, among those, the nearest, so the last match is the one taken.
                    for (UserLocationViewModel ul : Global.UserLocationList) {
                        if (Objects.equals(ul.Formid, FormId)) {
                            Global.CurrentUserFormByLocation = ul;
                        }
                    }

                    // If no location carries this form id, CurrentUserFormByLocation stays null
                    // and this access throws. The catch below prints it, and nothing opens.
                    if (Global.CurrentUserFormByLocation.Alloweddistance) {
                        if (Global.CurrentUserFormByLocation.Distance > 100) {
                            Toast.makeText(FormListActivity.this,
                                    "شما از مکان مورد نظر حدود " + (long) Global.CurrentUserFormByLocation.Distance + " متر فاصله دارید.",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Opens only when the chosen location is due today. A later due day shows a
                    // toast.
                    if (Global.CurrentUserFormByLocation.HowLongDayRemain < 1) {
                        Global.Controller().ShowEntryPage(Global.CurrentUserFormByLocation.Formid);
                    } else {
                        Toast.makeText(FormListActivity.this,
                                "زمان پاسخ گویی هنوز فرا نرسیده است",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                GPSTracker.showSettingsAlert(Global.Controller().formListActivity);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the active forms to listview in reverse order. A click opens the entry page once the
     * GPS gate passes; no distance or schedule check applies here.
     */
    public void refreshFormList() {

        FormViewModel formViewModel;

        try {
            // If ActiveUserFormList is null, this throws into the outer catch, which only logs, so
            // listview keeps its previous adapter.
            int formCount = Global.ActiveUserFormList.size();
            ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
            for (int i = formCount - 1; i > -1; i--) {
                HashMap<String, String> map = new HashMap<String, String>();
                formViewModel = Global.ActiveUserFormList.get(i);
                map.put("FormName", formViewModel.FormName);
                map.put("Version", String.valueOf(formViewModel.Version));
                map.put("Quotaversion", String.valueOf(formViewModel.Quotaversion));
                map.put("EntryCount", String.valueOf(formViewModel.EntryCount));
                map.put("SendCount", String.valueOf(formViewModel.SendCount));
                map.put("DisableGpsSignal", String.valueOf(formViewModel.DisableGpsSignal));
                result.add(map);
            }
            LazyAdapter adapter = new LazyAdapter(this, result);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    try {
                        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // Same reversal as the location rows: with 4 forms, row 1 gives index 2.
                        int posi = Global.ActiveUserFormList.size() - 1 - position;
                        FormViewModel SelectedForm = Global.ActiveUserFormList.get(posi);

                        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            GPSTracker.canGetLocation = true;
                        } else {
                            GPSTracker.canGetLocation = false;
                        }

                        if (GPSTracker.canGetLocation || Global.KioskMode || Global.DissableGPS) {

                            // The form opens if it ignores GPS, in kiosk mode, with GPS globally
                            // disabled, or once any non-zero fix exists. Only the pair (0,0)
                            // counts as no fix.
                            if (SelectedForm.DisableGpsSignal || Global.KioskMode || Global.DissableGPS || (Global.LocationLAT != 0 || Global.LocationLNG != 0)) {
                                posi = Global.ActiveUserFormList.size() - 1 - position;

                                Long id_ = Global.ActiveUserFormList.get(posi).FormId;
                                Global.Controller().ShowEntryPage(id_);
                            } else {
                                Toast.makeText(FormListActivity.this,
                                        "برای دریافت سیگنال GPS، در فضای باز قرار بگیرید",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            GPSTracker.showSettingsAlert(Global.Controller().formListActivity);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Throwable e) {
            Log.e("Error", e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflation, so updateOfflineOnlineStatus can find the user icon from now
        // on.
        mainMenu = menu;
        getMenuInflater().inflate(R.menu.menu_form_list, menu);
        try {
            // Checks the item matching Global.Zoom. A value outside 0 to 6 checks none, and any
            // lookup failure is swallowed.
            if (Global.Zoom == 0) {
                menu.findItem(R.id.action_zoom0).setChecked(true);
            } else if (Global.Zoom == 1) {
                menu.findItem(R.id.action_zoom1).setChecked(true);
            } else if (Global.Zoom == 2) {
                menu.findItem(R.id.action_zoom2).setChecked(true);
            } else if (Global.Zoom == 3) {
                menu.findItem(R.id.action_zoom3).setChecked(true);
            } else if (Global.Zoom == 4) {
                menu.findItem(R.id.action_zoom4).setChecked(true);
            } else if (Global.Zoom == 5) {
                menu.findItem(R.id.action_zoom5).setChecked(true);
            } else if (Global.Zoom == 6) {
                menu.findItem(R.id.action_zoom6).setChecked(true);
            }
        } catch (Exception ex) {

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_exit) {
            // Kiosk mode clears AutoLogin and returns to the login screen. Otherwise the stored
            // credentials are reset and the application exits.
            if (Global.KioskMode) {
                Global.AutoLogin = false;
                Global.Controller().ActivityShow(FormType.Login, this);
                finish();
            } else {
                Global.Controller().ResetUserNamePassword();
                Global.Controller().ApplicationExit();
            }
            return true;
        } else if (item.getItemId() == R.id.action_sendall) {
            // The count of unsent files is shown only when it is above zero. The send starts in
            // every case.
            if (Global.FileForSend > 0) {
                Toast.makeText(FormListActivity.this,
                        Global.FileForSend + " فایل ارسال نشده ",
                        Toast.LENGTH_SHORT).show();
            }
            Global.Controller().SendAllDataToserver(true);
            return true;
        } else if (item.getItemId() == R.id.user_menu_icon) {
            int TableCount = Global.Controller().GetAnswerSize(EntryValidationStatus.None, true);
            int ErrorCount = Global.Controller().GetAnswerSize(EntryValidationStatus.Error, true);
            int OtherCount = Global.Controller().GetAnswerSize(EntryValidationStatus.None, false);
            // Rows still needing validation minus those in error. Example: 12 pending and 3 errors
            // gives Ready 9.
            int ReadyToSend = TableCount - ErrorCount;
            Toast.makeText(FormListActivity.this,
                    "User : " + Global.UserName + "\nDevice ID : " + Global.DeviceId + "\nReady : " + ReadyToSend + ", Error : " + ErrorCount + ", Other : " + OtherCount + ", File: " + Global.FileForSend,
                    Toast.LENGTH_LONG).show();
            return true;
        } else if (item.getItemId() == R.id.action_zoom0) {
            // Each zoom item saves its level through the controller and checks itself;
            // onCreateOptionsMenu reads Global.Zoom to check the same item next time.
            Global.Controller().SaveZoomToAppsetting(0);
            item.setChecked(true);
            return true;
        } else if (item.getItemId() == R.id.action_zoom1) {
            Global.Controller().SaveZoomToAppsetting(1);
            item.setChecked(true);
            return true;
        } else if (item.getItemId() == R.id.action_zoom2) {
            Global.Controller().SaveZoomToAppsetting(2);
            item.setChecked(true);
            return true;
        } else if (item.getItemId() == R.id.action_zoom3) {
            Global.Controller().SaveZoomToAppsetting(3);
            item.setChecked(true);
            return true;
        } else if (item.getItemId() == R.id.action_zoom4) {
            Global.Controller().SaveZoomToAppsetting(4);
            item.setChecked(true);
            return true;
        } else if (item.getItemId() == R.id.action_zoom5) {
            Global.Controller().SaveZoomToAppsetting(5);
            item.setChecked(true);
            return true;
        } else if (item.getItemId() == R.id.action_zoom6) {
            Global.Controller().SaveZoomToAppsetting(6);
            item.setChecked(true);
            return true;
        }

        return false;
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }
}
