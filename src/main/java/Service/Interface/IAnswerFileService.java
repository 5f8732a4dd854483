package Service.Interface;

import Model.DB.Answerfile;

import java.util.List;

/**
 * Storage operations for answer files waiting for upload, keyed by row id or by form id.
 */
public interface IAnswerFileService {
    Answerfile GetAnswerFile(int id);
    List<Answerfile> GetAllFormFile();
    Boolean AddAnswerFile(Answerfile answerFile);
    Boolean UpdateAnswerFile(Answerfile answerFile);
    Boolean DeleteAnswerFile(int id);
    Boolean CheckUploadingFiles(Long formId);
}
