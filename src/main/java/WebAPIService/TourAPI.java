/*
 * Fetches the locations of one tour group from the web API and turns each object of the reply
 * array into a Tourlocation. Global.IsOnline becomes true only once the reply parses as an array,
 * and goes back to false on any failure.
 */
package WebAPIService;

import Controller.Global;

import Model.DB.Tourlocation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourAPI {
    /**
     * Returns the full list, or an empty list for an empty array. Returns null when the request,
     * the array parse or any required field fails.
     */
    public static List<Tourlocation> TourLocations(Long tourgroupid) {

        try {
            Global.IsOnline = false;
            // The group id is appended as a path segment with a null body, so id 7 posts to the
            // tour-locations address followed by "/7".
            String result = WebApiComunication.post(Global.WebApiGetTourLocations() + "/" + tourgroupid, null, Global.BearerToken);
            JSONArray locations = new JSONArray(result);
            Global.IsOnline = true;
            List<Tourlocation> locationList = new ArrayList<Tourlocation>();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            // Each field read with getString is required: a missing key throws, and the whole call
            // returns null rather than a partial list.
            for (int i = 0; i < locations.length(); i++) {
                JSONObject JsonLocation = (JSONObject) locations.get(i);
                Tourlocation tourlocation = new Tourlocation();
                tourlocation.Code = JsonLocation.getString("code");
                tourlocation.Locationname = JsonLocation.getString("locationname");
                tourlocation.Responsiblename = JsonLocation.getString("responsiblename");
                tourlocation.Grade = JsonLocation.getString("grade");
                tourlocation.Phonenumber = JsonLocation.getString("phonenumber");
                tourlocation.Province = JsonLocation.getString("province");
                tourlocation.City = JsonLocation.getString("city");
                tourlocation.State = JsonLocation.getString("state");
                tourlocation.Fulladdress = JsonLocation.getString("fulladdress");
                tourlocation.Latlng = JsonLocation.getString("latlng");
                tourlocation.UserId = JsonLocation.getString("userid");
                tourlocation.Username = JsonLocation.getString("username");
                tourlocation.Usersname = JsonLocation.getString("usersname");
                // The text "null" leaves Firstdate unset. A malformed date is printed and also
                // leaves it unset, without dropping the location.
                try {
                    String tmpDateString = JsonLocation.getString("firstdate");
                    if (!"null".equals(tmpDateString)) {
                        tourlocation.Firstdate = dateFormat.parse(tmpDateString);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Duration and Alloweddistance are optional: a missing or mistyped value falls
                // back to 0 and false instead of failing the call.
                try {
                    tourlocation.Duration = JsonLocation.getInt("duration");
                } catch (Exception e) {
                    tourlocation.Duration = 0;
                }
                try {
                    tourlocation.Alloweddistance = JsonLocation.getBoolean("alloweddistance");
                } catch (Exception e) {
                    tourlocation.Alloweddistance = false;
                }
                // The twenty generic columns are copied as text, and each one is required like the
                // fields above.
                tourlocation.Column1 = JsonLocation.getString("column1");
                tourlocation.Column2 = JsonLocation.getString("column2");
                tourlocation.Column3 = JsonLocation.getString("column3");
                tourlocation.Column4 = JsonLocation.getString("column4");
                tourlocation.Column5 = JsonLocation.getString("column5");
                tourlocation.Column6 = JsonLocation.getString("column6");
                tourlocation.Column7 = JsonLocation.getString("column7");
                tourlocation.Column8 = JsonLocation.getString("column8");
                tourlocation.Column9 = JsonLocation.getString("column9");
                tourlocation.Column10 = JsonLocation.getString("column10");
                tourlocation.Column11 = JsonLocation.getString("column11");
                tourlocation.Column12 = JsonLocation.getString("column12");
                tourlocation.Column13 = JsonLocation.getString("column13");
                tourlocation.Column14 = JsonLocation.getString("column14");
                tourlocation.Column15 = JsonLocation.getString("column15");
                tourlocation.Column16 = JsonLocation.getString("column16");
                tourlocation.Column17 = JsonLocation.getString("column17");
                tourlocation.Column18 = JsonLocation.getString("column18");
                tourlocation.Column19 = JsonLocation.getString("column19");
                tourlocation.Column20 = JsonLocation.getString("column20");
                locationList.add(tourlocation);
            }
            return locationList;
        }catch (Throwable e){
            Global.IsOnline = false;
            return null;
        }
    }
}
