/*
 * Tests of Controller.TryToSendRecive, the send/receive round, against what the server returns:
 * forms, user-form links, form files, tour groups, the licence and app-version answers, device
 * settings, and the screen-saver and winner images. Each test logs in through the base class, sets
 * the Global flags the round should change, runs one round, and then checks the Sugar rows, Global
 * and the files written under Global's paths. The download test instead checks the pages and
 * images that loginWithDownloadedForms leaves on disk.
 */
package ca.sydano.epollver4.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Controller.Global;

import Model.DB.Appsetting;
import Model.DB.Form;
import Model.DB.Formfile;
import Model.DB.Tourgroup;
import Model.DB.Tourlocation;
import Model.DB.Userform;
import Model.Enum.LayoutSize;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SyncTest extends AppTestBase {

    @Test
    public void syncStoresServerDataAndAppliesSettings() throws Exception {
        loginToFormList("ali", "ali123");
        // A link to form 99 is added before the round; afterwards the user must have two links,
        // with form 1 first.
        new Userform("a1b2c3", 99L, 0, 0).save();
        // Each flag starts opposite to what the round should leave. AppVersion 3.9 makes the round
        // ask for a new install, which is shown by the toast checked below.
        Global.ServerFilesSize = false;
        Global.HaveLicense = true;
        Global.AppVersion = "3.9";

        Global.Controller().TryToSendRecive();

        assertEquals(2, Form.count(Form.class));
        List<Userform> userforms = Userform.find(Userform.class, "USERID = ?", "a1b2c3");
        assertEquals(2, userforms.size());
        assertEquals(1L, (long) userforms.get(0).Formid);
        assertEquals(2, Formfile.count(Formfile.class));
        assertEquals("مسیر شمال", Tourgroup.listAll(Tourgroup.class).get(0).Name);
        assertTrue(Global.ServerFilesSize);
        // The licence stand-in refuses.
        assertFalse(Global.HaveLicense);
        assertFalse(Global.Controller().GetAppSettingData().Havelicense);
        // With the licence refused, no tour locations are stored, even though a tour group was
        // saved.
        assertEquals(0, Tourlocation.count(Tourlocation.class));
        assertEquals("عدم وجود مجوز", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("لطفا نسخه جدید را از سایت forms.example نصب کنید"));
        // Device settings: the screen-saver time made even, the interval minutes in ms.
        Appsetting setting = Global.Controller().GetAppSettingData();
        assertEquals(8, setting.Screensavertime);
        assertEquals(8, Global.ScreenSaverTime);
        assertEquals(2 * 60 * 1000, Global.ReciveTimerInterval);
        File screenSaver = new File(Global.ScreenSaverImageAddress());
        // The screen-saver image on disk matches the server's file byte for byte.
        assertTrue(Files.asByteSource(screenSaver).contentEquals(Files.asByteSource(new File("stubs/data/special/ScreenSaver.gif"))));
        assertTrue(new File(Global.WinnerMessageImageAddress()).exists());

        // The same images are not fetched again when their MD5 matches.
        Files.write(new byte[]{1}, new File(Global.WinnerMessageImageAddress()));
        long screenSaverModified = screenSaver.lastModified();
        screenSaver.setLastModified(1000);
        setting.Lastupdate = null;
        setting.save();
        Global.Controller().TryToSendRecive();
        // The saver keeps timestamp 1000 because its MD5 still matches, while the spoiled winner
        // image fails the check and is downloaded back to the server file's length.
        assertEquals(1000, screenSaver.lastModified());
        assertEquals(35, new File(Global.WinnerMessageImageAddress()).length());
    }

    @Test
    public void tabletAskingForNewAppVersionShowsDialog() throws Exception {
        // On a tablet, the same old AppVersion opens an alert dialog and sets DownloadingApp.
        Global.KioskMode = false;
        loginToFormList("ali", "ali123");
        Global.AppVersion = "3.9";
        Global.Controller().TryToSendRecive();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Global.DownloadingApp);
    }

    @Test
    public void downloadSavesRewrittenPagesAndImagesAndActivatesForms() throws Exception {
        loginWithDownloadedForms();
        // Robolectric's default screen is of the normal size class: zoom 0 gives scale 1.0.
        assertEquals(LayoutSize.Noraml, Global.DisplayLayoutSize);

        // Page 1 is stored with its links rewritten: the stylesheet points to the bundled asset,
        // image sources to the local image folder, and the viewport scale to 1.0. A hidden
        // AnswerImage input holds the answer-image folder.
        String page = Files.asCharSource(new File(Global.HTMLFilePath() + "1.html"), StandardCharsets.UTF_8).read();
        assertTrue(page.contains("href=\"file:///android_asset/Content/css/epoll-entry.css\""));
        assertTrue(page.contains("src=\"" + Global.ImageFilePath() + "logo1.png\""));
        assertTrue(page.contains("initial-scale=1.0, maximum-scale=1.0"));
        assertTrue(page.contains("<input id=\"AnswerImage\" type=\"hidden\" value=\"" + Global.AnswerImageFilePath() + "\">"));
        // Both images named in the pages were saved, and form 2's page as well.
        assertTrue(new File(Global.ImageFilePath() + "logo1.png").exists());
        assertTrue(new File(Global.ImageFilePath() + "header1.png").exists());
        assertTrue(new File(Global.HTMLFilePath() + "2.html").exists());
        // Four Formfile rows are marked downloaded, one for each file checked above: two pages and
        // two images.
        assertEquals(4, Formfile.find(Formfile.class, "DOWNLOADED = 1").size());
        // Both forms end up active, in server order, with the first one identified by its name.
        assertEquals(2, Global.ActiveUserFormList.size());
        assertEquals("نظرسنجی رضایت مشتری", Global.ActiveUserFormList.get(0).FormName);
    }
}
