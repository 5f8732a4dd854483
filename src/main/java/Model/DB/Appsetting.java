/*
 * A Sugar ORM record that stores login details, bearer token, server address, kiosk flag, licence
 * flag, timer interval, screen saver time, zoom and last update time. These correspond to the
 * runtime settings kept in Global.
 */
package Model.DB;

import com.orm.SugarRecord;

import java.util.Date;

public class Appsetting extends SugarRecord {
    public String Username;
    public String Password;
    public Date Lastupdate;
    public Boolean Havelicense;
    public int Recivetimerinterval;
    public String Bearertoken;
    public String Serverbaseaddress;
    public Boolean Kioskmode;
    public int Screensavertime;
    public int Zoom;

    public Appsetting(){

    }

    /**
     * The argument order (token and kiosk flag before interval, lastupdate in the middle) does not
     * follow the field order, so callers must match the parameters by position.
     */
    public Appsetting(String username, String password, String bearertoken, Boolean kioskmode, int recivetimerinterval, String serverbaseaddress, Date lastupdate, Boolean havelicense, int screensavertime, int zoom){
        Username=username;
        Password= password;
        Bearertoken= bearertoken;
        Lastupdate = lastupdate;
        Kioskmode = kioskmode;
        Recivetimerinterval = recivetimerinterval;
        Serverbaseaddress = serverbaseaddress;
        Havelicense = havelicense;
        Screensavertime = screensavertime;
        Zoom = zoom;
    }
}
