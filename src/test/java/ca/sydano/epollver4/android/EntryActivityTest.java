/*
 * Tests the answer-entry flow that the form page drives through its JavaScript interface:
 * submitting an answer, the server's status for each answer deciding what is kept, leaving without
 * saving, and attaching files that are uploaded later. Each test logs in with downloaded forms
 * through AppTestBase, opens form 1 from the form list with the licence flag set, and calls the
 * object the EntryActivity's WebView registers as "Android". Results are read from the Sugar
 * tables Answer, Answerfile and Userform, from the answers and uploads the server recorded, and
 * from the activities started afterwards.
 */
package ca.sydano.epollver4.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Controller.Global;

import Model.DB.Answer;
import Model.DB.Answerfile;
import Model.DB.Userform;
import Model.Enum.EntryValidationStatus;

import android.webkit.WebView;

import com.google.common.io.Files;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;

import utility.JavaScriptInterface;

public class EntryActivityTest extends AppTestBase {

    /** Opens form 1 from the form list, as a tap on its row does, and gives the page's "Android" interface. */
    private JavaScriptInterface openForm1(FormListActivity formList) throws Exception {
        // Without the licence the tap only shows a toast and no EntryActivity starts, so the flag
        // is set first.
        Global.HaveLicense = true;
        // Position 1 is form 1, because the rows run in reverse order of the active form list.
        formList.listview.performItemClick(null, 1, 1);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, nextStarted(formList)).setup().get();
        WebView webView = entry.findViewById(R.id.entryWebView);
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    private static Userform userform1() {
        // The logged-in user's row for form 1; get(0) throws if the login did not create it.
        return Userform.find(Userform.class, "FORMID = 1 AND USERID = ?", "a1b2c3").get(0);
    }

    @Test
    public void submitStoresSendsAndReturnsToScreenSaver() throws Exception {
        FormListActivity formList = loginWithDownloadedForms();
        JavaScriptInterface android = openForm1(formList);
        assertEquals("از شرکت شما سپاسگزاریم", android.GetThanksMessage());
        assertEquals("", android.GetStoreData());
        // The base class resets the location to 0, hence an exact match.
        assertEquals(0, android.GetLocation(true), 0);
        assertTrue(android.AccesstoUploadFile());
        String guid = android.GetGUID();
        // Parsing and reprinting the GUID gives it back unchanged only if it is in canonical UUID
        // form.
        assertEquals(guid, UUID.fromString(guid).toString());

        // Set before Submit, so it reaches the server as AnswerLatitudeLoc "35.7".
        Global.LocationLAT = 35.7;
        android.Submit("{\"FormId\":\"1\",\"Name\":\"رضا\",\"Score\":\"5\"}", guid, "1001");
        // Submit raises Entrycount at once, while sending runs in the background, hence the wait
        // below.
        assertEquals(1, userform1().Entrycount);
        // Waits until the server holds the answer and the local Answer row has been deleted after
        // the send.
        waitFor(() -> server.answers.size() == 1 && Answer.count(Answer.class) == 0);
        Map<String, String> sent = server.answers.get(0);
        assertEquals("رضا", sent.get("Name"));
        assertEquals(guid, sent.get("AnswerUniqueId"));
        assertEquals("1001", sent.get("AnswerId"));
        assertEquals("a1b2c3", sent.get("AnswerUserId"));
        assertEquals("35.7", sent.get("AnswerLatitudeLoc"));
        assertTrue(Long.parseLong(sent.get("DurationTimeLong")) >= 0);
        assertEquals(1, userform1().Sendcount);

        // Kiosk: back to the form list after the delay, then the screen saver.
        Set<String> started = new HashSet<>();
        // The two starts are collected into a set because their order is not checked.
        started.add(nextStarted(formList).getComponent().getClassName());
        started.add(nextStarted(formList).getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList(FormListActivity.class.getName(), ScreenSaverActivity.class.getName())), started);
    }

    @Test
    public void answerStatusFromServerDecidesWhatIsKept() throws Exception {
        loginWithDownloadedForms();
        // Set as tapping form 1 would; Entrycount below reaches 3 with the form-99 answer, so
        // saving counts against the current form rather than the FormId in the JSON.
        Global.CurrentFormId = 1L;
        Global.Controller().SaveAnswerToDB("{\"FormId\":\"1\"}", "same-guid", "1");
        Global.Controller().SaveAnswerToDB("{\"FormId\":\"1\"}", "same-guid", "2");
        Global.Controller().SaveAnswerToDB("{\"FormId\":\"99\"}", "other-guid", "3");
        // Marked online directly, since this test calls the send without the timer or a login
        // sync.
        Global.IsOnline = true;
        Global.Controller().SendAnswersToServer();
        // None and FormDuplicateAnswer delete the answer and count it sent; FormDeleted stays on it.
        assertEquals(2, userform1().Sendcount);
        assertEquals(3, userform1().Entrycount);
        Answer kept = Answer.listAll(Answer.class).get(0);
        assertEquals(1, Answer.count(Answer.class));
        assertEquals("other-guid", kept.Uniqueid);
        assertEquals(EntryValidationStatus.FormDeleted.getValue(), kept.Status);
        // Only one of the three answers was recorded by the server.
        assertEquals(1, server.answers.size());
    }

    @Test
    public void exitWithoutSaveStoresNothing() throws Exception {
        Global.KioskMode = false;
        FormListActivity formList = loginWithDownloadedForms();
        JavaScriptInterface android = openForm1(formList);
        // A file attached before leaving must also be dropped by ExitWithoutSave.
        android.SaveFile("data:audio/webm;base64,AAECAw==", 0, "x");
        android.ExitWithoutSave();
        assertEquals(0, Answer.count(Answer.class));
        assertEquals(0, Global.AnswerFilesList.size());
        assertFalse(Global.FormEntryIsShow);
        // Outside kiosk mode, leaving returns straight to the form list.
        assertEquals(FormListActivity.class.getName(), nextStarted(formList).getComponent().getClassName());
    }

    @Test
    public void attachedFilesAreStoredAtSubmitAndUploaded() throws Exception {
        Global.KioskMode = false;
        FormListActivity formList = loginWithDownloadedForms();
        JavaScriptInterface android = openForm1(formList);
        String audio = android.SaveFile("data:audio/webm;base64,AAECAw==", 0, "x");
        // The audio file name starts with "audio" plus the index, 0 here.
        assertTrue(audio.startsWith("file://" + Global.AnswerImageFilePath() + "audio0-"));
        String image = android.SaveImageFile("data:image/png;base64,iVBORw==", 2, "guid1");
        // Images are named by guid and index: guid1 with index 2 gives guid1-2.png.
        assertEquals("file://" + Global.AnswerImageFilePath() + "guid1-2.png", image);
        // A guid containing a path step returns the empty string and adds nothing, so the list
        // still holds two files.
        assertEquals("", android.SaveImageFile("data:image/png;base64,AA==", 1, "../../escape"));
        assertEquals("", android.SaveFile("data:audio/webm;base64,AA==", 1, "../escape"));
        assertEquals(2, Global.AnswerFilesList.size());
        // Attached files stay in memory only and become Answerfile rows at submit.
        assertEquals(0, Answerfile.count(Answerfile.class));

        android.Submit("{\"FormId\":\"1\"}", "guid1", "1");
        assertEquals(2, Answerfile.count(Answerfile.class));
        assertEquals(FormListActivity.class.getName(), nextStarted(formList).getComponent().getClassName());
        // Waits for any sync started after the submit before uploading directly.
        settle();

        Global.Controller().SendAllAnswerFilesToServer();
        assertEquals(0, Answerfile.count(Answerfile.class));
        File uploaded = new File(server.uploads(), "guid1-2.png");
        // The base64 text iVBORw== decodes to these four bytes, so the upload kept the content
        // unchanged.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Files.toByteArray(uploaded));
        assertEquals(2, server.uploads().list().length);
        // After a successful upload the local copy is deleted and its Answerfile row removed.
        assertFalse(new File(Global.AnswerImageFilePath() + "guid1-2.png").exists());
    }
}
