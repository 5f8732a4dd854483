/*
 * Persistence service for User rows, found either by USERID or by a USERNAME and PASSWORD pair.
 * AddOrUpdateUser upserts by Userid and always stores the username lower-cased.
 */
package Service;

import Model.DB.User;

import Service.Interface.IUserService;

import java.util.List;

public class UserService implements IUserService {

    @Override
    public User GetUser(String userId) {
        String[] param = {userId};
        List<User> users = User.find(User.class, "USERID =?", param);
        return users.size() > 0 ? users.get(0) : null;
    }

    @Override
    public User GetUser(String username, String password) {
        String[] param = {username, password};
        // The credentials are bound as given, with no lower-casing here, so callers must pass the
        // username in the form AddOrUpdateUser stored it.
        List<User> users = User.find(User.class, "USERNAME =? AND PASSWORD=?", param);
        return users.size() > 0 ? users.get(0) : null;
    }

    @Override
    public Boolean AddUser(User model) {
        SaveChanges(model);
        return true;
    }

    @Override
    public Boolean UpdateUser(User model) {
        SaveChanges(model);
        return true;
    }

    @Override
    public Boolean DeleteUser(String username, String password) {
        String[] param = {username, password};
        List<User> dbUser = User.find(User.class, "USERNAME = ? AND PASSWORD = ?", param);
        // Only the first matching user is deleted; finding none still returns true.
        if (dbUser.size() > 0)
            dbUser.get(0).delete();
        return true;
    }

    @Override
    public Boolean AddOrUpdateUser(User model) {
        String[] params = new String[]{model.Userid};
        List<User> users = User.find(User.class, "USERID=?", params);
        User dbUser = users.size() > 0 ? users.get(0) : null;

        // An existing user keeps its row, and only the names, username and password are
        // overwritten; other fields of the incoming model are ignored.
        if (dbUser != null) {
            dbUser.Firstname = model.Firstname;
            dbUser.Lastname = model.Lastname;
            // Username must be non-null in both branches, since toLowerCase is called on it.
            dbUser.Username = model.Username.toLowerCase();
            dbUser.Password = model.Password;
            UpdateUser(dbUser);
        } else {
            model.Username = model.Username.toLowerCase();
            AddUser(model);
        }
        return true;
    }

    private void SaveChanges(User user) {
        user.save();
    }
}
