/*
 * Tests the JSON parsing of the form, tour, device and user API classes against a loopback HTTP
 * server started for each test. The server counts requests and returns whatever the body field
 * holds. Each test sets body, calls an API method and checks the parsed fields: which missing or
 * malformed values become null or a default, which ones make the whole call return null, and how
 * Global.IsOnline follows success or failure. The last test checks that file names leading outside
 * the form folders are refused before any request is sent, and how downloaded files are named and
 * saved.
 */
package ca.sydano.epollver4.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Controller.Global;

import Model.DB.Tourlocation;
import Model.DB.User;
import Model.DTO.DeviceDTO;
import Model.DTO.DeviceSettingDTO;
import Model.Enum.LicenseStatus;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import WebAPIService.DeviceAPI;
import WebAPIService.FormAPI;
import WebAPIService.TourAPI;
import WebAPIService.UserAPI;

/** The API classes' parsing, against a server that answers every request with the body a test sets. */
public class ApiParsingTest extends AppTestBase {
    private HttpServer canned;
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * between calls.
     */
    private volatile String body = "";
    /**
     * Counts handled requests so a test can prove that a call never reached the network.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void startCannedServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        canned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        canned.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length, so an empty body yields a bare 200.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        canned.start();
        // The address in force, as LoadAppSettingData sets it; the default still names the stand-in.
        Global.ServerBaseAddress = "http://127.0.0.1:" + canned.getAddress().getPort();
        // Any non-empty token will do, because the handler ignores request headers.
        Global.BearerToken = "t";
    }

    @After
    public void stopCannedServer() {
        canned.stop(0);
    }

    /**
     * A null forms argument leaves out the "forms" key entirely rather than sending an empty
     * array; extra is pasted before the closing brace, so it must begin with a comma.
     */
    private static String device(String forms, String extra) {
        return "{\"settinglastupdate\":\"2026-03-01T00:00:00\",\"licensestatus\":1,\"appversion\":\"4.1\",\"filessize\":\"TRUE\""
                + (forms == null ? "" : ",\"forms\":[" + forms + "]") + extra + "}";
    }

    /**
     * The created date is inserted raw, so callers pass either the literal null or a quoted
     * string.
     */
    private static String form(String createddate) {
        return "{\"formid\":7,\"formname\":\"f\",\"status\":1,\"version\":2,\"quotaversion\":3,\"maxvote\":0,\"disablegpssignal\":false,"
                + "\"createddate\":" + createddate + ",\"modifieddate\":\"2026-03-01T12:30:00\",\"begindate\":null,\"enddate\":null,\"thankmessage\":\"t\"}";
    }

    @Test
    public void deviceDataDatesNullsAndMissingKeys() throws Exception {
        body = device(form("null"), "");
        DeviceDTO dto = FormAPI.GetCurrentUserForms();
        assertTrue(Global.IsOnline);
        // A licensestatus of 1 maps to AddNewLicesnse, and the "TRUE" files-size text maps to
        // true.
        assertEquals(LicenseStatus.AddNewLicesnse, dto.LicenseStatus);
        assertTrue(dto.ServerFilesSize);
        assertEquals("4.1", dto.AppVersion);
        assertNull(dto.Forms.get(0).Createddate);
        // The modified date has zero seconds, so it equals the minute-resolution parse.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse("2026-03-01 12:30"), dto.Forms.get(0).Modifieddate);
        // Downloadedallfile is not sent and stays false, and a missing tourgroups key yields an
        // empty list.
        assertFalse(dto.Forms.get(0).Downloadedallfile);
        assertTrue(dto.tourgroups.isEmpty());

        // An unparsable form date leaves the date unset and keeps the form.
        body = device(form("\"01/02/2026\""), "");
        assertNull(FormAPI.GetCurrentUserForms().Forms.get(0).Createddate);

        body = device(form("null"), ",\"tourgroups\":[{\"formid\":7,\"formname\":\"f\",\"tourgroupid\":3,\"name\":\"g\",\"lastupdate\":\"null\"}]");
        // The text "null" as a tour group date gives a null date, but any other unparsable text
        // fails the whole call, unlike a bad form date.
        assertNull(FormAPI.GetCurrentUserForms().tourgroups.get(0).Lastupdate);
        body = body.replace("\"lastupdate\":\"null\"", "\"lastupdate\":\"soon\"");
        assertNull(FormAPI.GetCurrentUserForms());

        body = device(null, "");
        // A device reply without a forms key is rejected and marks the app offline.
        assertNull(FormAPI.GetCurrentUserForms());
        assertFalse(Global.IsOnline);
        body = device(form("null"), "").replace("\"licensestatus\":1", "\"licensestatus\":5");
        // An unknown license status number, here 5, also rejects the whole reply.
        assertNull(FormAPI.GetCurrentUserForms());
        body = device(form("null"), "").replace("TRUE", "yes");
        // Any files-size text other than "TRUE" reads as false.
        assertFalse(FormAPI.GetCurrentUserForms().ServerFilesSize);
    }

    @Test
    public void tourLocationsOptionalAndRequiredKeys() throws Exception {
        StringBuilder columns = new StringBuilder();
        // column1 to column20 are all sent, because dropping one fails the call below.
        for (int i = 1; i <= 20; i++)
            columns.append(",\"column").append(i).append("\":\"c").append(i).append('"');
        String location = "{\"code\":\"S\",\"locationname\":\"l\",\"responsiblename\":\"r\",\"grade\":\"A\",\"phonenumber\":\"0\","
                + "\"province\":\"p\",\"city\":\"c\",\"state\":\"s\",\"fulladdress\":\"a\",\"latlng\":\"1,2\",\"userid\":\"u\","
                + "\"username\":\"ali\",\"usersname\":\"n\",\"firstdate\":null" + columns + "}";
        body = "[" + location + "]";
        Tourlocation parsed = TourAPI.TourLocations(3L).get(0);
        // Without duration and alloweddistance keys the defaults 0 and false apply.
        assertNull(parsed.Firstdate);
        assertEquals(0, parsed.Duration);
        assertFalse(parsed.Alloweddistance);
        assertEquals("c20", parsed.Column20);
        assertTrue(Global.IsOnline);

        // The invalid first date does not fail the call; only the optional fields are checked
        // afterwards.
        body = "[" + location.replace("\"firstdate\":null", "\"firstdate\":\"2026-02-30 x\",\"duration\":7,\"alloweddistance\":true") + "]";
        parsed = TourAPI.TourLocations(3L).get(0);
        assertEquals(7, parsed.Duration);
        assertTrue(parsed.Alloweddistance);

        body = "[" + location.replace(",\"column5\":\"c5\"", "") + "]";
        // Removing column5 alone makes the whole list null, so every column key is required.
        assertNull(TourAPI.TourLocations(3L));
        // An empty body also yields null and leaves the app marked offline.
        body = "";
        assertNull(TourAPI.TourLocations(3L));
        assertFalse(Global.IsOnline);
    }

    @Test
    public void deviceSettingAndUserInfo() throws Exception {
        body = "{\"kioskservercomunicationtime\":2,\"tabletservercomunicationtime\":5,\"kioskscreensavertime\":7,"
                + "\"screensavermd5\":\"a\",\"winnermessagemd5\":\"b\",\"lastupdate\":\"2026-03-01T10:00:00.123\"}";
        DeviceSettingDTO setting = DeviceAPI.GetDeviceSetting();
        assertEquals(7, setting.KioskScreenSaverTime);
        assertEquals("b", setting.WinnerMessageMD5);
        // This compares equal only when parsing drops the .123 fraction of the lastupdate text.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse("2026-03-01 10:00"), setting.LastUpdate);
        body = body.replace(",\"winnermessagemd5\":\"b\"", "");
        // Without winnermessagemd5 the setting is rejected and the app goes offline.
        assertNull(DeviceAPI.GetDeviceSetting());
        assertFalse(Global.IsOnline);

        body = "{\"id\":\"u1\",\"username\":\"ali\",\"firstname\":\"f\"}";
        User user = UserAPI.GetUserInfo();
        assertEquals("u1", user.Userid);
        // A missing lastname becomes the empty string, while the password, never sent by the
        // server, stays null.
        assertEquals("", user.Lastname);
        assertNull(user.Password);
        body = "";
        assertNull(UserAPI.GetUserInfo());
    }

    @Test
    public void namesOutsideTheFormFoldersAreRefusedBeforeAnyRequest() throws Exception {
        // The form folders resolve under the app's external files directory, so the traversal
        // names below point outside them.
        Global.SetApplicationStartPath(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath());
        assertNull(FormAPI.GetFormHtmlFile("../1"));
        assertFalse(FormAPI.GetFormFile("../../AndroidDB.db"));
        // Both traversal names were refused locally, since the server saw no request.
        assertEquals(0, requests.get());
        body = "<html><body><img src=\"/Uploads/Images/a.png\"></body></html>";
        List<String> images = FormAPI.GetFormHtmlFile("5");
        // The image src keeps only its file name, taken from the /Uploads/Images/ path.
        assertEquals("a.png", images.get(0));
        assertEquals(1, requests.get());

        // A special file named at run time is saved like the literal name.
        body = "GIF89a";
        assertTrue(FormAPI.GetSpecialFile(new StringBuilder("ScreenSaver").append(".gif").toString()));
        // The file holds the six bytes of "GIF89a", so a name built at run time was accepted and
        // written to the screen saver path.
        assertEquals(6, new java.io.File(Global.ScreenSaverImageAddress()).length());
    }
}
