/*
 * Calls the web API for login and for the current user's profile, using Global.IsOnline to record
 * whether the last call got a non-empty reply.
 */
package WebAPIService;

import Controller.Global;

import Model.DB.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserAPI {
    /**
     * Posts a password-grant form to the server's /Token endpoint with an empty bearer token and
     * returns the raw reply for the caller to parse. An empty string means failure.
     */
    public static String UserAutentication(String username, String password)
    {
        try {
            Global.IsOnline = false;
            Map<String, String> query = new HashMap<String, String>();
            query.put("username", username);
            query.put("password", password);
            query.put("grant_type", "password");
            String res = WebApiComunication.post(Global.ServerBaseAddressDefault + "/Token", query, "");
            if (!"".equals(res))
                Global.IsOnline = true;
            return res;
        }catch (Throwable e) {
            Global.IsOnline = false;
            return "";
        }

    }
    /**
     * Reads the current user with the bearer token. optString turns absent fields into empty
     * strings, so only an empty or unparseable reply or a failed request yields null. Password is
     * always left null.
     */
    public static User GetUserInfo(){
        try {
            Global.IsOnline = false;
            User user = null;
            String result = WebApiComunication.get(Global.WebApiGetCurrentUserAddress(), Global.BearerToken);
            if (!"".equals(result)) {
                Global.IsOnline = true;
                JSONObject userJson = new JSONObject(result);
                user = new User();
                user.Userid = userJson.optString("id");
                user.Username = userJson.optString("username");
                user.Password = null;
                user.Firstname = userJson.optString("firstname");
                user.Lastname = userJson.optString("lastname");
            }
            return user;
        }catch (Throwable e) {
            Global.IsOnline = false;
            return null;
        }
    }
}
