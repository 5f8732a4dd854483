package Service.Interface;

import Model.DB.Answer;
import Model.Enum.EntryValidationStatus;

import java.util.List;

/**
 * Storage operations for answers, keyed by row id, by validation status or by form id.
 */
public interface IAnswerService {
    Boolean AddAnswer(Answer answer);
    Boolean UpdateAnswer(Answer answer);
    Boolean DeleteAnswer(Long id);
    Boolean DeleteAllAnswers();
    List<Answer> GetAnswers(EntryValidationStatus status, boolean equal);
    void UpdateStatus(Long id, EntryValidationStatus status);
    void UpdateAllStatus(EntryValidationStatus status);
    void UpdateAllStatusFormId(EntryValidationStatus newStatus, Long formId);
}
