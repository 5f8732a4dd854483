/*
 * Fetches the device settings from the web API with the bearer token and maps the JSON reply onto
 * a DeviceSettingDTO. Global.IsOnline stays false until a non-empty reply arrives and is reset to
 * false on any failure.
 */
package WebAPIService;

import Controller.Global;

import Model.DTO.DeviceSettingDTO;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceAPI {
    public static DeviceSettingDTO GetDeviceSetting()
    {
        try {

            DeviceSettingDTO deviceSetting = null;
            Global.IsOnline = false;
            String res = WebApiComunication.get(Global.WebApiGetDeviceSetting(), Global.BearerToken);
            // An empty reply means no data: the method returns null and IsOnline stays false.
            if(!"".equals(res)) {
                // The pattern has no zone, so the server times are read in the device's default
                // time zone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                Global.IsOnline = true;
                JSONObject deviceSettingjson = new JSONObject(res);
                deviceSetting = new DeviceSettingDTO();
                deviceSetting.KioskServerComunicationTime = deviceSettingjson.getInt("kioskservercomunicationtime");
                deviceSetting.TabletServerComunicationTime = deviceSettingjson.getInt("tabletservercomunicationtime");
                deviceSetting.KioskScreenSaverTime = deviceSettingjson.getInt("kioskscreensavertime");
                deviceSetting.ScreenSaverMD5 = deviceSettingjson.getString("screensavermd5");
                deviceSetting.WinnerMessageMD5 = deviceSettingjson.getString("winnermessagemd5");
                deviceSetting.LastUpdate = dateFormat.parse(deviceSettingjson.getString("lastupdate"));
            }
            return deviceSetting;
        }catch (Throwable e){
            Global.IsOnline = false;
            return null;
        }
    }
}
