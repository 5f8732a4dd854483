/*
 * Each test saves rows with known flags straight through the Sugar entities, calls one Service
 * class and counts or reads what comes back, so every asserted number follows from the rows saved
 * just above it. The cases cover form files and answer files still waiting for transfer, answers
 * filtered by validation status, the update of a tour location, and user-form links.
 */
package ca.sydano.epollver4.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Model.DB.Answer;
import Model.DB.Answerfile;
import Model.DB.Formfile;
import Model.DB.Tourlocation;
import Model.DB.Userform;
import Model.Enum.EntryValidationStatus;
import Model.Enum.FileType;

import com.orm.SugarContext;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import Service.AnswerFileService;
import Service.AnswerService;
import Service.FormFileService;
import Service.TourLocationService;
import Service.UserFormService;

/** The services' queries, on the app's own database. */
public class ServicesTest extends AppTestBase {

    @Before
    public void openDatabase() {
        // Initialised before each test so the entities' save(), find() and count() calls have an
        // open database.
        SugarContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void formFilesNotDownloaded() {
        // Form 1 gets one HTML page and one image not yet downloaded plus one downloaded image;
        // form 2 gets a single HTML page.
        new Formfile(1L, "1", FileType.HTMLForm.getValue(), false).save();
        new Formfile(1L, "a.png", FileType.Image.getValue(), false).save();
        new Formfile(1L, "b.png", FileType.Image.getValue(), true).save();
        new Formfile(2L, "2", FileType.HTMLForm.getValue(), false).save();
        FormFileService service = new FormFileService();
        // Each getter lists only form 1's not-downloaded files of its own kind, so each list holds
        // exactly one entry.
        assertEquals("1", service.GetAllHtmlFormFile(1L).get(0).Filename);
        assertEquals(1, service.GetAllHtmlFormFile(1L).size());
        assertEquals("a.png", service.GetAllFormFile(1L).get(0).Filename);
        assertEquals(1, service.GetAllFormFile(1L).size());
        // CheckDownloadingFiles is false while form 1 still has files to fetch, and true for form
        // 3, which has no rows at all.
        assertFalse(service.CheckDownloadingFiles(1L));
        assertTrue(service.CheckDownloadingFiles(3L));
        // A form with a single file loses it too.
        service.DeleteAllFormFile(2L);
        assertEquals(0, Formfile.count(Formfile.class, "FORMID = 2", null));
    }

    @Test
    public void answersByStatus() {
        for (EntryValidationStatus status : EntryValidationStatus.values())
            new Answer("u", 1L, "0", new Date(), 0L, "{}", "", status.name(), status.getValue(), 0, 0).save();
        AnswerService service = new AnswerService();
        // "Equal" takes the status and Error; the other side takes everything else.
        assertEquals(2, service.GetAnswers(EntryValidationStatus.None, true).size());
        assertEquals(2, service.GetAnswers(EntryValidationStatus.None, false).size());
        // After UpdateAllStatus, all four rows have the given status, so the "equal" side returns
        // all of them.
        service.UpdateAllStatus(EntryValidationStatus.None);
        assertEquals(4, service.GetAnswers(EntryValidationStatus.None, true).size());

        new Answerfile(0L, "f1", 0, false, 1L).save();
        new Answerfile(0L, "f2", 0, true, 1L).save();
        // f2 is already uploaded, so only f1 is listed; CheckUploadingFiles is false for id 1,
        // where f1 is pending, and true for id 2, where nothing is.
        assertEquals("f1", new AnswerFileService().GetAllFormFile().get(0).Filename);
        assertEquals(1, new AnswerFileService().GetAllFormFile().size());
        assertFalse(new AnswerFileService().CheckUploadingFiles(1L));
        assertTrue(new AnswerFileService().CheckUploadingFiles(2L));
    }

    @Test
    public void tourLocationUpdateTakesTheNewValues() {
        Tourlocation stored = new Tourlocation();
        stored.Code = "S-1";
        stored.Firstdate = new Date(0);
        stored.save();
        Tourlocation changed = new Tourlocation();
        // The changed object carries the stored row's id, so the service updates that row in
        // place: one row remains and its Code becomes S-2.
        changed.Id = stored.getId();
        changed.Code = "S-2";
        changed.Firstdate = new Date();
        assertTrue(new TourLocationService().AddOrUpdateTourLocation(changed));
        assertEquals(1, Tourlocation.count(Tourlocation.class));
        assertEquals("S-2", Tourlocation.findById(Tourlocation.class, stored.getId()).Code);
    }

    @Test
    public void userFormsKeepOneRowPerUserAndForm() {
        UserFormService service = new UserFormService();
        new Userform("u", 1L, 0, 0).save();
        new Userform("u", 1L, 0, 0).save();
        // Two identical rows already exist for u and form 1. After both adds, u must have one row
        // with Entrycount 5, from the first add and not 7 from the second. User v still gets its
        // own row for the same form.
        service.AddUserFormIfNotExist(new Userform("u", 1L, 0, 5));
        service.AddUserFormIfNotExist(new Userform("u", 1L, 0, 7));
        service.AddUserFormIfNotExist(new Userform("v", 1L, 0, 0));
        assertEquals(1, service.GetUserForms("u").size());
        assertEquals(5, service.GetUserForm(1L, "u").Entrycount);
        assertEquals(1, service.GetUserForms("v").size());
    }
}
