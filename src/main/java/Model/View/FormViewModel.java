/*
 * Mutable holder for a form's name, counts, thanks message, versions and GPS flag, with no
 * behavior.
 */
package Model.View;

public class FormViewModel {
    public Long FormId;
    public String FormName;
    public int SendCount;
    public String ThanksMessage;
    public int EntryCount;
    public int Version;
    public int Quotaversion;
    public Boolean DisableGpsSignal;
}
