/*
 * A Sugar ORM record for one form's metadata: id, name, status, dates, vote limit, thank-you
 * message, version numbers, a flag for whether all its files are downloaded, and a GPS-disable
 * flag.
 */
package Model.DB;

import com.orm.SugarRecord;

import java.util.Date;

public class Form extends SugarRecord {
    public Long Formid;
    public String Formname;
    public int Status;
    public Date Createddate;
    public Date Modifieddate;
    public int Maxvote;
    public Date Begindate;
    public Date Enddate;
    public String Thankmessage;
    public Boolean Downloadedallfile;
    public int Version;
    public int Quotaversion;
    public Boolean DisableGpsSignal;

    public Form(){

    }
    /**
     * Assigns each argument to the field of the same name, in declaration order.
     */
    public Form(Long formid, String formname, int status, Date createddate, Date modifieddate, int maxvote, Date begindate, Date enddate, String thankmessage,Boolean downloadedallfile,int version,int quotaversion,Boolean disableGpsSignal){
        Formid=formid;
        Formname= formname;
        Status= status;
        Createddate=createddate;
        Modifieddate=modifieddate;
        Maxvote=maxvote;
        Begindate=begindate;
        Enddate=enddate;
        Thankmessage=thankmessage;
        Downloadedallfile=downloadedallfile;
        Version=version;
        Quotaversion=quotaversion;
        DisableGpsSignal=disableGpsSignal;
    }

}
