/*
 * A Sugar ORM record for one tour location in a tour group, holding its code, names, phone number,
 * address parts, a combined lat/lng string, the assigned user, form, dates, duration and an
 * allowed-distance flag. It also has twenty generic string columns, Column1 to Column20. The
 * constructor fills every field positionally, so adding a field means updating both the
 * declarations and the long parameter list.
 */
package Model.DB;

import com.orm.SugarRecord;

import java.util.Date;

public class Tourlocation extends SugarRecord {
    public Long Id;
    public Long Tourgroupid;
    public String Code;
    public String Locationname;
    public String Responsiblename;
    public String Grade;
    public String Phonenumber;
    public String Province;
    public String City;
    public String State;
    public String Fulladdress;
    /**
     * Latitude and longitude are kept together in one string, not as numeric fields.
     */
    public String Latlng;
    public String UserId;
    public String Username;
    public Long Formid;
    public String Formname;
    public String Usersname;
    public Date Firstdate;
    public Date LastResponse;
    public int Duration;
    public Boolean Alloweddistance;
    /**
     * Generic extra columns with no fixed meaning here; the constructor assigns columnN to ColumnN
     * for N from 1 to 20.
     */
    public String Column1;public String Column2;public String Column3;
    public String Column4;public String Column5;public String Column6;
    public String Column7;public String Column8;public String Column9;
    public String Column10;public String Column11;public String Column12;
    public String Column13;public String Column14;public String Column15;
    public String Column16;public String Column17;public String Column18;
    public String Column19;public String Column20;

    public Tourlocation(){}

    /**
     * Takes 41 arguments: 21 named fields followed by the 20 column values, all in declaration
     * order.
     */
    public Tourlocation(Long id, Long tourgroupid, String code, String locationname, String responsiblename, String grade,
                        String phonenumber, String province, String city, String state, String fulladdress, String latlng,
                        String userId, String username, Long formid, String formname, String usersname, Date firstdate,
                        Date lastResponse, int duration, Boolean alloweddistance,
                        String column1,String column2,String column3,String column4,String column5,
                        String column6,String column7,String column8,String column9,String column10,
                        String column11,String column12,String column13,String column14,String column15,
                        String column16,String column17,String column18,String column19,String column20){
        Id = id;
        Tourgroupid = tourgroupid;
        Code=code;
        Locationname = locationname;
        Responsiblename = responsiblename;
        Grade=grade;
        Phonenumber=phonenumber;
        Province=province;
        City=city;
        State = state;
        Fulladdress = fulladdress;
        Latlng=latlng;
        UserId=userId;
        Username = username;
        Formid=formid;
        Formname=formname;
        Usersname=usersname;
        Firstdate=firstdate;
        LastResponse = lastResponse;
        Duration=duration;
        Alloweddistance=alloweddistance;
        Column1 = column1;Column2 = column2;Column3 = column3;
        Column4 = column4;Column5 = column5;Column6 = column6;
        Column7 = column7;Column8 = column8;Column9 = column9;
        Column10 = column10;Column11 = column11;Column12 = column12;
        Column13 = column13;Column14 = column14;Column15 = column15;
        Column16 = column16;Column17 = column17;Column18 = column18;
        Column19 = column19;Column20 = column20;

    }

}
