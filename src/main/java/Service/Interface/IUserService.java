package Service.Interface;

import Model.DB.User;

/**
 * Storage operations for users, keyed by user id or by user name and password.
 */
public interface IUserService {
    User GetUser(String userId);
    User GetUser(String username, String password);
    Boolean AddUser(User user);
    Boolean UpdateUser(User user);
    Boolean DeleteUser(String username, String password);
    Boolean AddOrUpdateUser(User user);
}
