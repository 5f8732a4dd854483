package Service.Interface;

import Model.DB.Userform;

import java.util.List;

/**
 * Storage operations for the forms assigned to a user, keyed by row id or by form and user id.
 */
public interface IUserFormService {
    Userform GetUserForm(Long id);
    Userform GetUserForm(Long formId, String userId);
    Userform GetUserForm(String userId, Long formId);
    List<Userform> GetUserForms(String userId);
    Boolean AddUserForm(Userform userForm);
    Boolean AddUserFormIfNotExist(Userform userForm);
    Boolean UpdateUserForm(Userform userForm);
    Boolean DeleteUserForm(Long id);
}
