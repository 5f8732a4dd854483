/*
 * A Sugar ORM record linking a file name to an answer id and a form id, with a flag saying whether
 * the file has been uploaded.
 */
package Model.DB;

import com.orm.SugarRecord;

public class Answerfile extends SugarRecord {
    public String Filename;
    public Long AnswerId;
    public Boolean Uploaded;
    public Long FormId;

    public Answerfile(){

    }
    public Answerfile(Long answerId, String filename,int formId,Boolean uploaded,Long formid){
        AnswerId=answerId;
        Filename=filename;
        Uploaded=uploaded;
        FormId=formid;
    }
}
