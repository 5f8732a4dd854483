/*
 * Persistence service for Userform rows that link a user id to a form id. Lookups work by row id
 * or by the FORMID/USERID pair, and the two pair overloads differ only in argument order.
 * AddUserFormIfNotExist keeps at most one row per pair.
 */
package Service;

import Model.DB.Userform;

import Service.Interface.IUserFormService;

import java.util.List;

public class UserFormService implements IUserFormService {

    @Override
    public Userform GetUserForm(Long id) {
        return Userform.findById(Userform.class, id);
    }

    @Override
    public Userform GetUserForm(Long formId, String userId) {
        String[] param = {Long.toString(formId), userId};
        // Duplicate pairs return the first match; no match returns null.
        List<Userform> userForms = Userform.find(Userform.class, "FORMID=? AND USERID=?", param);
        if (userForms.size() > 0) {
            return userForms.get(0);
        } else
            return null;
    }

    @Override
    public Userform GetUserForm(String userId, Long formId) {
        return GetUserForm(formId, userId);
    }

    @Override
    public List<Userform> GetUserForms(String userId) {
        String[] param = {userId};
        List<Userform> forms = Userform.find(Userform.class, "USERID =?", param);
        return forms;
    }

    @Override
    public Boolean AddUserForm(Userform model) {
        SaveChanges(model);
        return true;
    }

    @Override
    public Boolean AddUserFormIfNotExist(Userform userform) {
        String[] param = {Long.toString(userform.Formid), userform.Userid};
        List<Userform> userForms = Userform.find(Userform.class, "FORMID=? AND USERID=?", param);
        // When a pair has two or more rows, all of them are deleted, so the lookup below finds
        // none and one fresh row is inserted. For example, three duplicates end as one row, one
        // existing row is left alone, and zero rows get the new one.
        if (userForms.size() > 1) {
            for (Userform form : userForms) {
                form.delete();
            }
        }
        Userform dbUserForm = GetUserForm(userform.Userid, userform.Formid);
        if (dbUserForm == null)
            AddUserForm(userform);
        return true;
    }

    @Override
    public Boolean UpdateUserForm(Userform model) {
        SaveChanges(model);
        return true;
    }

    @Override
    public Boolean DeleteUserForm(Long id) {
        Userform dbUserForm = GetUserForm(id);
        if (dbUserForm != null)
            dbUserForm.delete();
        return true;
    }

    private void SaveChanges(Userform userForm) {
        userForm.save();
    }

}
