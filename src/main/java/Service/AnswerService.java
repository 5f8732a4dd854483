/*
 * Persistence service for Answer rows whose main logic is status bookkeeping. Each answer carries
 * an integer Status taken from EntryValidationStatus.getValue(). The query and bulk-update methods
 * select rows by comparing that integer, going straight through Answer's static find/findById and
 * the instance save/delete.
 */
package Service;

import Model.DB.Answer;
import Model.Enum.EntryValidationStatus;

import Service.Interface.IAnswerService;

import java.util.List;

public class AnswerService implements IAnswerService {

    @Override
    public Boolean AddAnswer(Answer answer) {
        SaveChanges(answer);
        return true;
    }

    @Override
    public Boolean UpdateAnswer(Answer answer) {
        SaveChanges(answer);
        return true;
    }

    @Override
    public Boolean DeleteAnswer(Long id) {
        Answer answer = Answer.findById(Answer.class, id);
        if (answer != null)
            answer.delete();
        return true;
    }

    @Override
    public Boolean DeleteAllAnswers() {
        Answer.deleteAll(Answer.class);
        return true;
    }

    @Override
    public List<Answer> GetAnswers(EntryValidationStatus status, boolean equal) {
        if (equal) {
            // With equal=true the query matches the given status or Error; with equal=false it
            // excludes both. Error rows therefore always fall on the equal side, whatever status
            // is passed.
            String[] param = {Integer.toString(status.getValue()), Integer.toString(EntryValidationStatus.Error.getValue())};
            return Answer.find(Answer.class, "STATUS = ? OR STATUS = ?", param);
        } else {
            String[] param = {Integer.toString(status.getValue()), Integer.toString(EntryValidationStatus.Error.getValue())};
            return Answer.find(Answer.class, "STATUS <> ? AND STATUS <> ? ", param);
        }
    }

    @Override
    public void UpdateStatus(Long id, EntryValidationStatus status) {
        // The id must exist, because the result is used below without a null check.
        Answer answer = Answer.findById(Answer.class, id);
        answer.Status = status.getValue();
        SaveChanges(answer);
    }

    @Override
    public void UpdateAllStatus(EntryValidationStatus status) {
        // Every answer whose status differs from None is rewritten to the new status, one save per
        // row; answers at None stay untouched.
        String[] param = {Integer.toString(EntryValidationStatus.None.getValue())};
        List<Answer> answers = Answer.find(Answer.class, "STATUS <> ?", param);
        for (Answer answer :
                answers) {
            answer.Status = status.getValue();
            SaveChanges(answer);
        }
    }

    @Override
    public void UpdateAllStatusFormId(EntryValidationStatus newStatus, Long formId) {
        // Same rule as UpdateAllStatus, but limited to one form through the FORMID column.
        String[] param = {Integer.toString(EntryValidationStatus.None.getValue()), Long.toString(formId)};
        List<Answer> answers = Answer.find(Answer.class, "STATUS <> ? AND FORMID = ?", param);
        for (Answer answer :
                answers) {
            answer.Status = newStatus.getValue();
            SaveChanges(answer);
        }
    }

    private void SaveChanges(Answer answer) {
        answer.save();
    }
}
