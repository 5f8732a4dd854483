/*
 * A Sugar ORM record holding one user's id, user name, password and first and last names.
 */
package Model.DB;

import com.orm.SugarRecord;

public class User extends SugarRecord {
    public String Userid;
    public String Username;
    public String Password;
    public String Firstname;
    public String Lastname;

    public User(){

    }
    public User(String userid, String username, String password,String firstname,String lastname){
        Userid=userid;
        Username= username;
        Password= password;
        Firstname=firstname;
        Lastname=lastname;
    }
}
