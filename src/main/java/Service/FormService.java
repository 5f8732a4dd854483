/*
 * Persistence service for Form rows, keyed by the FORMID column rather than the row id.
 * AddOrUpdateForm is the sync entry point. It compares the stored and incoming Modifieddate and
 * copies fields onto the stored row only when they differ. It also resets Downloadedallfile to
 * false, so GetAllNotActivedForm lists the form again.
 */
package Service;

import Model.DB.Form;

import Service.Interface.IFormService;

import java.util.List;

public class FormService implements IFormService {
    @Override
    public Form GetForm(Long formId) {
        String[] param = {Long.toString(formId)};
        // If several rows share a FORMID, only the first is returned; no match yields null.
        List<Form> forms = Form.find(Form.class, "FORMID=?", param);
        if (forms.size() > 0)
            return forms.get(0);
        else
            return null;
    }

    @Override
    public List<Form> GetAllNotActivedForm() {
        List<Form> forms = Form.find(Form.class, "DOWNLOADEDALLFILE=0");
        return forms;
    }

    @Override
    public Boolean AddForm(Form model) {
        SaveChanges(model);
        return true;
    }

    @Override
    public Boolean UpdateForm(Form model) {
        SaveChanges(model);
        return true;
    }

    @Override
    public Boolean DeleteForm(Long formId) {
        Form dbForm = GetForm(formId);
        if (dbForm != null)
            dbForm.delete();
        return true;
    }

    @Override
    public Boolean AddOrUpdateForm(Form form) {
        boolean result = true;
        Form dbForm = GetForm(form.Formid);
        if (dbForm != null) {
            // Equal timestamps mean no change, so nothing is written and false is returned. Both
            // dates must be non-null, or the comparison throws.
            if (dbForm.Modifieddate.compareTo(form.Modifieddate) == 0) {
                result = false;
            } else {
                // Fields are copied onto the stored entity so its row identity is kept; any field
                // not listed here keeps its stored value.
                dbForm.Formname = form.Formname;
                dbForm.Status = form.Status;
                dbForm.Createddate = form.Createddate;
                dbForm.Modifieddate = form.Modifieddate;
                dbForm.Maxvote = form.Maxvote;
                dbForm.DisableGpsSignal = form.DisableGpsSignal;
                dbForm.Begindate = form.Begindate;
                dbForm.Enddate = form.Enddate;
                dbForm.Thankmessage = form.Thankmessage;
                // Clearing this flag on every change marks the form as needing its files
                // downloaded again.
                dbForm.Downloadedallfile = false;
                dbForm.Version = form.Version;
                dbForm.Quotaversion = form.Quotaversion;
                UpdateForm(dbForm);
            }
        } else if (dbForm == null) {
            // New forms also start with the flag false, so both paths leave the form listed by
            // GetAllNotActivedForm.
            form.Downloadedallfile = false;
            AddForm(form);
        }
        return result;
    }

    private void SaveChanges(Form form) {
        form.save();
    }
}
