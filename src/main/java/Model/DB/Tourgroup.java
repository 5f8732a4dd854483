/*
 * A Sugar ORM record for a tour group tied to a form, holding its name, form name, last update
 * time and a downloaded flag.
 */
package Model.DB;

import com.orm.SugarRecord;

import java.util.Date;

public class Tourgroup extends SugarRecord {
    public Long Tourgroupid;
    public String Name;
    public Date Lastupdate;
    public Long Formid;
    public boolean Downloaded;
    public String Formname;

    public Tourgroup(){}

    /**
     * The form id and form name come before the group name in the argument list, unlike the field
     * order.
     */
    public Tourgroup(Long tourgroupid, Long formid, String formname, String name, Date lastupdate, boolean downloaded){
        Tourgroupid=tourgroupid;
        Name = name;
        Lastupdate = lastupdate;
        Formid = formid;
        Downloaded = downloaded;
        Formname=formname;
    }
}
