/*
 * A Sugar ORM record for one user and form pair, storing a send count and an entry count for that
 * pairing.
 */
package Model.DB;

import com.orm.SugarRecord;

public class Userform extends SugarRecord {
    public String Userid;
    public Long Formid;
    public int Sendcount;
    public int Entrycount;

    public Userform(){

    }
    public Userform(String userid, Long formid, int sendcount, int entrycount){
        Userid=userid;
        Formid= formid;
        Sendcount= sendcount;
        Entrycount=entrycount;
    }

}
