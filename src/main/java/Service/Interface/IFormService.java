package Service.Interface;

import Model.DB.Form;

import java.util.List;

/**
 * Storage operations for forms, keyed by form id.
 */
public interface IFormService {
    Form GetForm(Long formId);
    List<Form> GetAllNotActivedForm();
    Boolean AddForm(Form form);
    Boolean UpdateForm(Form form);
    Boolean DeleteForm(Long formId);
    Boolean AddOrUpdateForm(Form form);
}
