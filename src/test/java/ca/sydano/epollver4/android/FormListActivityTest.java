/*
 * Tests FormListActivity after a login through AppTestBase. It covers the form rows and user menu,
 * the zoom items rewriting saved form pages, the licence and GPS checks before a form opens, and
 * the tour-location tab with its due-day labels, distance check and route button. It also covers
 * due-day arithmetic across a daylight-saving change, and the map tab's page, JavaScript interface
 * and WebView clients. Tests switch Global flags such as KioskMode, HaveLicense and LocationLAT
 * between steps, drive the UI with list clicks, menu items and performClick, and read results from
 * toasts, started intents, view fields and the Sugar tables.
 */
package ca.sydano.epollver4.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Controller.Global;

import Model.DB.Answer;
import Model.DB.Tourlocation;
import Model.DB.Userform;
import Model.Enum.EntryValidationStatus;
import Model.View.UserLocationViewModel;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import utility.JavaScriptInterface;
import utility.MapJavaScriptInterface;

public class FormListActivityTest extends AppTestBase {

    private static View row(ListView list, int position) {
        // Builds a fresh row with no recycled view, so it reflects the adapter's current data even
        // before layout.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String page(long formId) throws Exception {
        // Each downloaded form page is saved as its form id plus ".html" under HTMLFilePath.
        return Files.asCharSource(new File(Global.HTMLFilePath() + formId + ".html"), StandardCharsets.UTF_8).read();
    }

    @Test
    public void kioskFormListShowsActiveFormsAndUserMenu() throws Exception {
        FormListActivity formList = loginWithDownloadedForms();
        Userform userform = Userform.find(Userform.class, "FORMID = 1").get(0);
        userform.Entrycount = 3;
        userform.Sendcount = 1;
        userform.save();
        // The counts are changed in the table, then the view models are rebuilt and the list
        // rebound so the rows show them.
        Global.Controller().GetUserFormVM();
        formList.refreshFormList();

        assertEquals(2, formList.listview.getAdapter().getCount());
        // Rows run in reverse order of the active list: form 1 is the last.
        View row = row(formList.listview, 1);
        assertEquals("نظرسنجی رضایت مشتری", text(row, R.id.formName));
        assertEquals("3", text(row, R.id.countOfvote));
        // The send column reads 2, not the stored Sendcount of 1, while Entrycount is 3.
        assertEquals("2", text(row, R.id.countOfSend));
        assertEquals("2.1", text(row, R.id.formVersion));
        // The vote count is hidden in kiosk mode but shown on a tablet, as the GPS test checks.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.countOfvote).getVisibility());
        assertEquals(View.GONE, formList.findViewById(R.id.tab1).getVisibility());

        // The options menu was created during setup, so the icon can be checked.
        assertNotNull(formList.mainMenu);
        Global.IsOnline = true;
        formList.updateOfflineOnlineStatus();
        // The user icon is white while online and red while offline.
        assertEquals(R.drawable.whiteuser, shadowOf(formList.mainMenu.findItem(R.id.user_menu_icon).getIcon()).getCreatedFromResId());
        Global.IsOnline = false;
        formList.updateOfflineOnlineStatus();
        assertEquals(R.drawable.reduser, shadowOf(formList.mainMenu.findItem(R.id.user_menu_icon).getIcon()).getCreatedFromResId());

        // Two None answers count as ready, Error as error and FormDeleted as other; no Answerfile
        // rows gives File 0.
        for (EntryValidationStatus status : new EntryValidationStatus[]{EntryValidationStatus.None, EntryValidationStatus.None, EntryValidationStatus.Error, EntryValidationStatus.FormDeleted})
            new Answer("a1b2c3", 1L, "0", new java.util.Date(), 0L, "{}", "", "u", status.getValue(), 0, 0).save();
        Global.DeviceId = "device-1";
        formList.onOptionsItemSelected(new RoboMenuItem(R.id.user_menu_icon));
        assertEquals("User : ali\nDevice ID : device-1\nReady : 2, Error : 1, Other : 1, File: 0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoomItemsStoreZoomAndRewriteSavedPages() throws Exception {
        FormListActivity formList = loginWithDownloadedForms();
        // The page starts at scale 1.0 because the base class resets Zoom to 0 and the screen is
        // normal-sized.
        assertTrue(page(1).contains("initial-scale=1.0, maximum-scale=1.0"));
        formList.onOptionsItemSelected(new RoboMenuItem(R.id.action_zoom5));
        // The chosen zoom is stored in the settings row, and every saved page is rewritten, not
        // just the open one.
        assertEquals(5, Global.Controller().GetAppSettingData().Zoom);
        assertTrue(page(1).contains("initial-scale=2.3, maximum-scale=2.3"));
        assertTrue(page(2).contains("initial-scale=2.3, maximum-scale=2.3"));
        formList.onOptionsItemSelected(new RoboMenuItem(R.id.action_zoom6));
        // Zoom 6 gives different initial and maximum scales, unlike the other levels.
        assertTrue(page(1).contains("initial-scale=1.3, maximum-scale=3.0"));
        formList.onOptionsItemSelected(new RoboMenuItem(R.id.action_zoom1));
        assertTrue(page(1).contains("initial-scale=0.7, maximum-scale=0.7"));
        // Zoom 0 takes the scale from the screen's size class: normal gives 1.0.
        formList.onOptionsItemSelected(new RoboMenuItem(R.id.action_zoom0));
        assertEquals(0, Global.Controller().GetAppSettingData().Zoom);
        assertTrue(page(1).contains("initial-scale=1.0, maximum-scale=1.0"));
    }

    @Test
    public void tappingAFormChecksLicenceThenOpensItsPage() throws Exception {
        FormListActivity formList = loginWithDownloadedForms();
        formList.listview.performItemClick(null, 1, 1);
        // Without a licence the tap shows only the toast and starts no activity.
        assertEquals("عدم وجود مجوز، امکان پاسخ گویی وجود ندارد", ShadowToast.getTextOfLatestToast());

        Global.HaveLicense = true;
        formList.listview.performItemClick(null, 1, 1);
        Intent intent = nextStarted(formList);
        assertEquals(EntryActivity.class.getName(), intent.getComponent().getClassName());
        // The tap also records the chosen form as the current one.
        assertEquals(1L, (long) Global.CurrentFormId);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
        WebView webView = entry.findViewById(R.id.entryWebView);
        assertEquals("file://" + new File(Global.HTMLFilePath() + "1.html").getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof JavaScriptInterface);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void tabletOpeningAFormFollowsGpsRules() throws Exception {
        // Tablet mode, where opening a form depends on the GPS settings.
        Global.KioskMode = false;
        FormListActivity formList = loginWithDownloadedForms();
        Global.HaveLicense = true;
        Global.DissableGPS = false;
        LocationManager locationManager = (LocationManager) formList.getSystemService(Context.LOCATION_SERVICE);
        // With GPS not switched off globally and the provider disabled, the tap raises a dialog
        // instead of opening the form.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        formList.listview.performItemClick(null, 0, 0);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // Form 2 wants a GPS signal and there is no fix yet.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        formList.listview.performItemClick(null, 0, 0);
        assertEquals("برای دریافت سیگنال GPS، در فضای باز قرار بگیرید", ShadowToast.getTextOfLatestToast());
        // Any non-zero latitude counts as having a location, so the form now opens.
        Global.LocationLAT = 35.7;
        formList.listview.performItemClick(null, 0, 0);
        assertEquals(EntryActivity.class.getName(), nextStarted(formList).getComponent().getClassName());
        assertEquals(View.VISIBLE, row(formList.listview, 0).findViewById(R.id.countOfvote).getVisibility());
    }

    @Test
    public void tourLocationsListDueDaysAndOpenOnlyWhenDueAndNear() throws Exception {
        Global.KioskMode = false;
        FormListActivity formList = loginWithDownloadedForms();
        Global.HaveLicense = true;
        // The second tab shows the tour locations loaded by the download.
        formList.findViewById(R.id.tab2).performClick();
        ListView locations = formList.locationListview;
        assertEquals(3, locations.getAdapter().getCount());
        assertEquals("امروز", text(row(locations, 0), R.id.date));
        assertEquals("S-101", text(row(locations, 0), R.id.code));
        assertEquals(" پس فردا", text(row(locations, 1), R.id.date));
        assertEquals("3 روز بعد", text(row(locations, 2), R.id.date));

        // Row 1 is not due yet, so the tap shows only a toast; row 0 is due and opens form 2.
        locations.performItemClick(null, 1, 1);
        assertEquals("زمان پاسخ گویی هنوز فرا نرسیده است", ShadowToast.getTextOfLatestToast());
        locations.performItemClick(null, 0, 0);
        assertEquals(EntryActivity.class.getName(), nextStarted(formList).getComponent().getClassName());
        assertEquals(2L, (long) Global.CurrentFormId);

        // About 11 km from S-101, which allows answers only within 100 m.
        utility.GPSTracker.canGetLocation = true;
        Global.LocationLAT = 35.8;
        Global.LocationLNG = 51.4;
        // Recomputed so the distance uses the new location; S-101 is at 35.7, 51.4.
        formList.refreshLocationList();
        locations.performItemClick(null, 0, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("شما از مکان مورد نظر حدود 111"));

        // The route button builds a geo URI from the location's coordinates, formatted to six
        // decimals.
        row(locations, 0).findViewById(R.id.routeBT).performClick();
        Intent route = nextStarted(formList);
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("geo:35.700000,51.400000?q=35.700000,51.400000(Destination)", route.getData().toString());
    }

    @Test
    public void dueDayArithmeticAndSevenDayFilter() throws Exception {
        // Tablet mode, and only the login, so the list holds just the locations saved below.
        Global.KioskMode = false;
        FormListActivity formList = loginToFormList("ali", "ali123");
        // Daylight saving time began two days ago, so the longer spans are an hour short.
        Calendar dstStart = Calendar.getInstance();
        dstStart.add(Calendar.DAY_OF_MONTH, -2);
        Calendar dstEnd = Calendar.getInstance();
        dstEnd.add(Calendar.DAY_OF_MONTH, 100);
        TimeZone zone = TimeZone.getDefault();
        // A zone with raw offset 0 and one hour of saving, from midnight two days ago to midnight
        // in 100 days.
        TimeZone.setDefault(new SimpleTimeZone(0, "DST", dstStart.get(Calendar.MONTH), dstStart.get(Calendar.DAY_OF_MONTH), 0, 3600000,
                dstEnd.get(Calendar.MONTH), dstEnd.get(Calendar.DAY_OF_MONTH), 0, 3600000));
        // The default zone is restored even if a check fails, so later tests use the normal zone.
        try {
            checkDueDays(formList);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void checkDueDays(FormListActivity formList) {
        // Each triple is first-date offset in days, repeat period, and expected days left, with -1
        // meaning left out: 14 days ago on a 7-day period is due today, 12 days ago is due in 2,
        // and one 10 days ago on a 30-day period is next due in 20 days and is dropped like the
        // one 7 days ahead.
        int[][] offsetDurationRemain = {{0, 7, 0}, {-14, 7, 0}, {-12, 7, 2}, {-1, 7, 6}, {3, 30, 3}, {3, 3, 3}, {6, 30, 6}, {7, 30, -1}, {-10, 30, -1}};
        for (int[] item : offsetDurationRemain) {
            Tourlocation location = new Tourlocation();
            Calendar first = Calendar.getInstance();
            first.add(Calendar.DAY_OF_MONTH, item[0]);
            location.Firstdate = first.getTime();
            location.Duration = item[1];
            // The code encodes offset and period so each result can be matched back to its triple.
            location.Code = item[0] + "/" + item[1];
            location.Username = "ali";
            // With no coordinates and Alloweddistance false, distance plays no part here.
            location.Latlng = "";
            location.Formid = 2L;
            location.Alloweddistance = false;
            location.save();
        }
        formList.refreshLocationList();
        Map<String, Long> remain = new HashMap<>();
        for (UserLocationViewModel location : Global.UserLocationList)
            remain.put(location.Code, location.HowLongDayRemain);
        for (int[] item : offsetDurationRemain)
            assertEquals(item[2] < 0 ? null : Long.valueOf(item[2]), remain.get(item[0] + "/" + item[1]));
        // Sorted so that the rows start with the soonest due.
        assertEquals(6L, (long) Global.UserLocationList.get(0).HowLongDayRemain);
    }

    @Test
    public void tabletMapPageGetsTodaysStoresAndOpensThem() throws Exception {
        Global.KioskMode = false;
        // Set before login so the map page has a current location to report.
        Global.LocationLAT = 35.69;
        FormListActivity formList = loginWithDownloadedForms();
        Global.HaveLicense = true;
        File map = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Map/map.html");
        // Logging in with downloads writes the map page into the app's Map folder.
        assertTrue(map.exists());
        formList.findViewById(R.id.tab3).performClick();
        assertEquals(View.VISIBLE, formList.findViewById(R.id.fragment_container).getVisibility());

        MapFragment fragment = (MapFragment) formList.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The page is loaded as data with a base URL, and its script calls Android.GetStoresData.
        assertTrue(shadowOf(fragment.webViewShowMAP).getLastLoadDataWithBaseURL().data.contains("Android.GetStoresData()"));
        MapJavaScriptInterface android = (MapJavaScriptInterface) shadowOf(fragment.webViewShowMAP).getJavascriptInterface("Android");
        org.json.JSONArray stores = new org.json.JSONArray(android.GetStoresData());
        // Only S-101 is listed as a store for today.
        assertEquals(1, stores.length());
        assertEquals("S-101", stores.getJSONObject(0).getString("Code"));
        // GetLocation(true) returns the latitude set before login.
        assertEquals(35.69, android.GetLocation(true), 0);

        // OpenRoute takes the store's Latlng text and opens the same geo URI as the route button.
        android.OpenRoute(stores.getJSONObject(0).getString("Latlng"));
        assertEquals("geo:35.700000,51.400000?q=35.700000,51.400000(Destination)", nextStarted(formList).getData().toString());
        // The page passes the store's form; with GPS switched off globally no fix is needed.
        Global.LocationLAT = 0;
        android.ShowForm(String.valueOf(stores.getJSONObject(0).getLong("Formid")));
        assertEquals(EntryActivity.class.getName(), nextStarted(formList).getComponent().getClassName());
        assertEquals(2L, (long) Global.CurrentFormId);

        // An outside site opens outside the map's WebView, and only the local page gets the camera.
        assertTrue(shadowOf(fragment.webViewShowMAP).getWebViewClient().shouldOverrideUrlLoading(fragment.webViewShowMAP, "https://example.com/"));
        assertEquals(Uri.parse("https://example.com/"), nextStarted(formList).getData());
        assertNull(shadowOf(fragment.webViewShowMAP).getLastLoadedUrl());
        for (String origin : new String[]{"file:///map/", "https://example.com/"}) {
            List<String> answers = new ArrayList<>();
            // A minimal request that records whether the chrome client grants or denies video
            // capture for the given origin.
            shadowOf(fragment.webViewShowMAP).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant"); }
                public void deny() { answers.add("deny"); }
            });
            // The file: origin of the local map page is granted the camera, and the outside site
            // is denied.
            assertEquals(origin.startsWith("file:") ? "grant" : "deny", answers.get(0));
        }
    }
}
