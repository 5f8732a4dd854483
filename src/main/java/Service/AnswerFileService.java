/*
 * Thin persistence service over Answerfile records. Each method delegates to the entity's static
 * find/findById or its instance save/delete. The only logic is filtering on the UPLOADED column
 * equal to 0.
 */
package Service;

import Model.DB.Answerfile;

import Service.Interface.IAnswerFileService;

import java.util.List;

public class AnswerFileService implements IAnswerFileService {

    @Override
    public Answerfile GetAnswerFile(int id) {
        return Answerfile.findById(Answerfile.class, id);
    }

    @Override
    public List<Answerfile> GetAllFormFile() {
        // Only rows with UPLOADED = 0 are returned, not every answer file.
        String[] param = {"0"};
        List<Answerfile> allAnswerFiles = Answerfile.find(Answerfile.class, "UPLOADED=?", param);
        return allAnswerFiles;
    }

    @Override
    public Boolean AddAnswerFile(Answerfile answerFile) {
        // Add and update share one save call, so the two differ only by name; both return true
        // unless save throws.
        SaveChanges(answerFile);
        return true;
    }

    @Override
    public Boolean UpdateAnswerFile(Answerfile answerFile) {
        SaveChanges(answerFile);
        return true;
    }

    @Override
    public Boolean DeleteAnswerFile(int id) {
        Answerfile answerFile = GetAnswerFile(id);
        // A missing id is not an error: the delete is skipped and true is still returned.
        if (answerFile != null)
            answerFile.delete();
        return true;
    }

    @Override
    public Boolean CheckUploadingFiles(Long formid) {
        boolean uploading;

        String[] param = {Long.toString(formid)};
        List<Answerfile> notUploadFiles = Answerfile.find(Answerfile.class, "FORM_ID = ? AND UPLOADED = 0", param);
        // True only when no row of this form has UPLOADED = 0. For example, two such rows give
        // false and zero rows give true; a null list counts as empty.
        if (notUploadFiles != null && notUploadFiles.size() > 0)
            uploading = false;
        else
            uploading = true;
        return uploading;
    }

    private void SaveChanges(Answerfile answerFile) {
        answerFile.save();
    }
}
