/*
 * A Sugar ORM record for one file that belongs to a form, with its name, a numeric file type and a
 * downloaded flag.
 */
package Model.DB;

import com.orm.SugarRecord;

public class Formfile extends SugarRecord {
    public Long Formid;
    public String Filename;
    public int Filetype;
    public Boolean Downloaded;

    public Formfile(){

    }
    public Formfile(Long formid, String filename, int filetype, Boolean downloaded){
        Formid=formid;
        Filename=filename;
        Filetype=filetype;
        Downloaded=downloaded;
    }

}
