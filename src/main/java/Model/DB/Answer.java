/*
 * A Sugar ORM record for one saved answer, with its user and form ids, the answer content, date,
 * duration, status, GPS coordinates and extra info. SugarRecord maps each public field to a
 * column.
 */
package Model.DB;

import com.orm.SugarRecord;

import java.util.Date;

public class Answer extends SugarRecord {
    public String Uniqueid;
    public Long Formid;
    public String Answercontent;
    public Date Date;
    public Long Durationtime;
    public String AnswerId;
    public String Userid;
    public int Status;
    public double Latitudeloc;
    public double Longitudeloc;
    public String Otherinfo;
    /**
     * Sugar ORM needs a no-argument constructor to build instances when loading rows.
     */
    public Answer(){

    }
    /**
     * Longitude comes before latitude in the argument list, the opposite of the field order, so
     * callers must pass longitude first.
     */
    public Answer(String userid,Long formid,String answerId, Date date,Long durationtime,String answercontent,String otherinfo,String uniqueid,int status,double longitudeloc,double latitudeloc){
        Userid=userid;
        Formid= formid;
        AnswerId=answerId;
        Date=date;
        Durationtime=durationtime;
        Answercontent=answercontent;
        Otherinfo=otherinfo;
        Uniqueid=uniqueid;
        Status=status;
        Longitudeloc=longitudeloc;
        Latitudeloc=latitudeloc;
    }
}
