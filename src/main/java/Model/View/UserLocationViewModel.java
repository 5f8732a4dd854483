/*
 * Flat data holder describing one user's location record for a form: who, which form, where, when,
 * how far, plus twenty generic text columns. It has no methods, so every field is read and written
 * directly.
 */
package Model.View;

import java.util.Date;

public class UserLocationViewModel {
    public Long Id;
    public String Responsiblename;
    public String UserId;
    public String Username;
    public Long Formid;
    public String Formname;
    public String Locationname;
    public String Latlng;
    public Date Firstdate;
    /**
     * Distance is a primitive double, so it starts at 0 rather than null when never set, unlike
     * the boxed Alloweddistance.
     */
    public double Distance;
    public String City;
    public String Province;
    public String Fulladdress;
    public Boolean Alloweddistance;
    public String Code;
    public  int Duration;
    public  String Grade;
    public  String Phonenumber;
    /**
     * Column1 through Column20 are plain string slots that this class gives no fixed meaning.
     */
    public String Column1;
    public String Column2;
    public String Column3;
    public String Column4;
    public String Column5;
    public String Column6;
    public String Column7;
    public String Column8;
    public String Column9;
    public String Column10;
    public String Column11;
    public String Column12;
    public String Column13;
    public String Column14;
    public String Column15;
    public String Column16;
    public String Column17;
    public String Column18;
    public String Column19;
    public String Column20;
    public Long HowLongDayRemain;
    public String Usersname;
    public String State;
}
