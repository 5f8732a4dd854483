/*
 * Persistence service for Formfile rows that tracks, per form, which files have DOWNLOADED = 0.
 * The two listing methods split those rows by FILETYPE into HTMLForm files and all other types.
 * AddOrUpdateFormFile routes an entity to update or add depending on whether its id is already
 * stored, and CheckDownloadingFiles reports whether a form has no such rows left.
 */
package Service;

import Model.DB.Formfile;
import Model.Enum.FileType;

import Service.Interface.IFormFileService;

import java.util.List;

public class FormFileService implements IFormFileService {

    @Override
    public Formfile GetFormFile(int id) {

        Formfile formfile = Formfile.findById(Formfile.class, id);
        return formfile;
    }


    @Override
    public List<Formfile> GetAllHtmlFormFile(Long formId) {
        // Both list queries bind the same three values. Here FILETYPE must equal HTMLForm, while
        // GetAllFormFile uses != on the same value to get the other types.
        String[] param = {Integer.toString(FileType.HTMLForm.getValue()), "0", formId.toString()};
        List<Formfile> formfiles = Formfile.find(Formfile.class, "FILETYPE =? AND DOWNLOADED =? AND FORMID=?", param);
        return formfiles;
    }

    @Override
    public List<Formfile> GetAllFormFile(Long formId) {
        String[] param = {Integer.toString(FileType.HTMLForm.getValue()), "0", formId.toString()};
        List<Formfile> formfiles = Formfile.find(Formfile.class, "FILETYPE !=? AND DOWNLOADED =? AND FORMID=?", param);
        return formfiles;
    }

    @Override
    public Boolean AddFormFile(Formfile formFile) {
        SaveChanges(formFile);
        return true;
    }

    @Override
    public Boolean UpdateFormFile(Formfile formFile) {
        SaveChanges(formFile);
        return true;
    }

    @Override
    public Boolean DeleteFormFile(int id) {
        Formfile formFile = GetFormFile(id);
        if (formFile != null)
            formFile.delete();
        return true;
    }

    @Override
    public Boolean DeleteAllFormFile(Long formid) {
        String[] param = {Long.toString(formid)};
        // Rows of the form are deleted one at a time; finding no rows is not an error and still
        // returns true.
        List<Formfile> files = Formfile.find(Formfile.class, "FORMID=?", param);
        if (files != null && files.size() > 0) {
            for (Formfile file : files)
                file.delete();
        }
        return true;
    }

    @Override
    public Boolean AddOrUpdateFormFile(Formfile formfile) {
        // A null id skips the lookup and goes straight to add. Otherwise the Long id is narrowed
        // with intValue() to fit GetFormFile's int parameter, and both branches end in the same
        // save call.
        Formfile dbFormfile = formfile.getId() == null ? null : GetFormFile(formfile.getId().intValue());
        if (dbFormfile != null) {
            UpdateFormFile(formfile);
        } else if (dbFormfile == null) {
            AddFormFile(formfile);
        }

        return true;
    }

    @Override
    public Boolean CheckDownloadingFiles(Long formid) {
        boolean downloading;

        String[] param = {Long.toString(formid)};
        // True means no file of this form has DOWNLOADED = 0; one or more such files give false.
        List<Formfile> notDownloadFiles = Formfile.find(Formfile.class, "FORMID = ? AND DOWNLOADED = 0", param);
        if (notDownloadFiles != null && notDownloadFiles.size() > 0)
            downloading = false;
        else
            downloading = true;
        return downloading;
    }

    private void SaveChanges(Formfile formfile) {
        formfile.save();
    }

}
