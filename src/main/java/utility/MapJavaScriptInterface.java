/*
 * Bridges the map page in a WebView to the form list screen. Script can open a form by id, open a
 * route from a "lat,lng" string, read the current coordinates and fetch JSON of the locations due
 * today, with navigation going through Global.Controller().formListActivity.
 */
package utility;

import Controller.Global;

import Model.View.UserLocationViewModel;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * @description This using in map to manage js execution
 */
public class MapJavaScriptInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    public MapJavaScriptInterface(Context c) {
        mContext = c;
    }


    @JavascriptInterface
    public void ShowForm(String formId) {
        // Long.parseLong throws NumberFormatException if the id is not numeric.
        Long FormId = Long.parseLong(formId);
        Global.Controller().formListActivity.OpenForm(FormId);
    }

    @JavascriptInterface
    public void OpenRoute(String Location) {
        // Only a string with exactly one comma is used, e.g. "1.5,2.5" gives latitude 1.5 and
        // longitude 2.5; other shapes are ignored, though a non-numeric part still throws.
        String[] latlong = Location.split(",");
        if (latlong.length == 2) {
            double latitude = Double.parseDouble(latlong[0]);
            double longitude = Double.parseDouble(latlong[1]);
            Global.Controller().formListActivity.OpenRoute(latitude, longitude);
        }
    }

    /**
     * Unlike the form bridge, this returns coordinates in kiosk mode too.
     */
    @JavascriptInterface
    public double GetLocation(boolean lat) {
        double res = 0;
        if (lat) {
            res = Global.LocationLAT;
        } else {
            res = Global.LocationLNG;
        }

        return res;
    }


    /**
     * Only locations whose HowLongDayRemain is zero are included; if none match, the result is
     * "[]".
     */
    @JavascriptInterface
    public String GetStoresData() {
        List<UserLocationViewModel> forms = new ArrayList<>();
        for (UserLocationViewModel UserLocationViewModel : Global.UserLocationList) {
            if (UserLocationViewModel.HowLongDayRemain == 0) {
                forms.add(UserLocationViewModel);
            }
        }
        return new Gson().toJson(forms);
    }

}
