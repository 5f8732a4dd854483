/*
 * Talks to the web API for form data. It reads the user's forms and tour groups, downloads each
 * form's HTML and rewrites it to load from the app's assets and local image folder, downloads form
 * images and the two special GIFs, and posts answers and answer files. The download methods first
 * set Global.IsOnline to false, set it true once the server gives a usable reply, and clear it
 * again in their catch. GetFormHtmlFile returns the image names it pointed at the local image
 * folder, and GetFormFile can fill that folder by name.
 */
package WebAPIService;

import Controller.Global;

import Model.DB.Answerfile;
import Model.DB.Form;
import Model.DB.Tourgroup;
import Model.DTO.DeviceDTO;
import Model.Enum.EntryValidationStatus;
import Model.Enum.LayoutSize;
import Model.Enum.LicenseStatus;
import Model.Enum.UserStatus;

import android.util.Base64;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FormAPI {
    /**
     * Builds a DeviceDTO from the device-data reply: header fields first, then one Form per entry
     * of "forms" and one Tourgroup per entry of "tourgroups". Any exception returns null with
     * IsOnline false. That covers an unparseable reply, a missing key, an ordinal outside the enum
     * and an absent "forms" array.
     */
    public static DeviceDTO GetCurrentUserForms() {
        try {

            DeviceDTO deviceDTO = null;
            Global.IsOnline = false;
            String res = WebApiComunication.SendStateGetDeviceData(Global.WebApiGetCurrentUserFormAddress(), Global.BearerToken);
            JSONObject devicejson = new JSONObject(res);
            deviceDTO = new DeviceDTO();
            deviceDTO.Forms = new ArrayList<Form>();
            deviceDTO.tourgroups = new ArrayList<Tourgroup>();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            deviceDTO.SettingLastUpdate = dateFormat.parse(devicejson.getString("settinglastupdate"));
            // The status is sent as an ordinal, so a value of 2 picks the third LicenseStatus
            // constant.
            deviceDTO.LicenseStatus = LicenseStatus.values()[devicejson.getInt("licensestatus")];
            deviceDTO.AppVersion = devicejson.getString("appversion");
            // filessize arrives as text, and parseBoolean gives true only for "true" in any letter
            // case. Any other text, "null" included, gives false.
            deviceDTO.ServerFilesSize = Boolean.parseBoolean(devicejson.getString("filessize"));
            if (!"".equals(res)) {
                JSONArray forms = devicejson.optJSONArray("forms");
                // IsOnline is set only after every header field has parsed.
                Global.IsOnline = true;
                for (int i = 0; i < forms.length(); i++) {
                    JSONObject formJson = (JSONObject) forms.get(i);
                    Form f = new Form();
                    f.Formid = formJson.getLong("formid");
                    f.Formname = formJson.getString("formname");
                    f.Status = formJson.getInt("status");
                    f.Version = formJson.getInt("version");
                    f.Quotaversion = formJson.getInt("quotaversion");
                    f.Maxvote = formJson.getInt("maxvote");
                    f.DisableGpsSignal = formJson.getBoolean("disablegpssignal");
                    // Dates are optional, and the text "null" leaves a field unset. A malformed
                    // date is printed and skips the dates after it in this block, but the form is
                    // still added.
                    try {
                        String tmpDateString = formJson.getString("createddate");
                        if (!"null".equals(tmpDateString)) {
                            f.Createddate = dateFormat.parse(tmpDateString);
                        }
                        tmpDateString = formJson.getString("modifieddate");
                        if (!"null".equals(tmpDateString)) {
                            f.Modifieddate = dateFormat.parse(tmpDateString);
                        }
                        tmpDateString = formJson.getString("begindate");
                        if (!"null".equals(tmpDateString)) {
                            f.Begindate = dateFormat.parse(tmpDateString);
                        }
                        tmpDateString = formJson.getString("enddate");
                        if (!"null".equals(tmpDateString)) {
                            f.Enddate = dateFormat.parse(tmpDateString);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    f.Thankmessage = formJson.getString("thankmessage");
                    // Every form read from the server starts marked as not having all its files
                    // downloaded.
                    f.Downloadedallfile = false;
                    deviceDTO.Forms.add(f);
                }
                // Tour groups are optional, and a missing array leaves the list empty. A bad
                // lastupdate here is not caught locally, so it makes the whole call return null.
                JSONArray groups = devicejson.optJSONArray("tourgroups");
                if (groups != null) {
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject groupjson = (JSONObject) groups.get(i);
                        Tourgroup g = new Tourgroup();
                        g.Formid = groupjson.getLong("formid");
                        g.Formname = groupjson.getString("formname");
                        g.Tourgroupid = groupjson.getLong("tourgroupid");
                        g.Name = groupjson.getString("name");
                        String lastUpdate = groupjson.getString("lastupdate");
                        if (!lastUpdate.equals("null"))
                            g.Lastupdate = dateFormat.parse(lastUpdate);
                        deviceDTO.tourgroups.add(g);
                    }
                }
                return deviceDTO;
            } else
                Global.UserStatus = UserStatus.ValidInDataBase;
        }catch (Throwable e){
            Global.IsOnline = false;
            return null;
        }
        return null;
    }
    /**
     * Downloads one form's HTML, rewrites it for local display and saves it as <formName>.html in
     * the HTML folder. Returns the image file names it found, or null when the name escapes the
     * folder, the reply is empty or any step throws.
     */
    public static List<String> GetFormHtmlFile(final String formName)
    {
        try {
            Global.IsOnline = false;
            File htmlDirectory = new File(Global.HTMLFilePath());
            // Both the bare name and the .html name are checked because both paths are used below.
            // A name such as "../x" resolves outside the folder and stops the call before any
            // request.
            if (!isInsideFolder(htmlDirectory, new File(Global.HTMLFilePath() + formName))
                    || !isInsideFolder(htmlDirectory, new File(Global.HTMLFilePath(), formName + ".html")))
                return null;
            String res = "";
            List<String> imageNames = new ArrayList<String>();
            // The name is left-padded with '0' to at least six characters and then Base64-encoded,
            // so "42" is sent as the encoding of "000042". Longer names are not cut.
            String encodedfilename = Base64.encodeToString(Strings.padStart(formName, 6, '0').getBytes("UTF-8"), Base64.DEFAULT);
            String url = Global.WebApiGetFormHtmlFileAddress() + encodedfilename;
            res = WebApiComunication.get(url, Global.BearerToken);
            // ValidInServer marks a non-empty reply. An empty reply switches it to
            // ValidInDataBase, in which case nothing is written and null is returned.
            Global.UserStatus = UserStatus.ValidInServer;
            if ("".equals(res))
                Global.UserStatus = UserStatus.ValidInDataBase;

            if (Global.UserStatus == UserStatus.ValidInServer) {
                Global.IsOnline = true;
                File directory = new File(Global.HTMLFilePath());
                // mkdir creates only the last folder level, so the parent folder must already
                // exist for the write below.
                if (!directory.exists()) {
                    directory.mkdir();
                }
                File htmlfile = new File(Global.HTMLFilePath() + formName);
                if (htmlfile.exists())
                    htmlfile.delete();
                res = res.replaceAll("(?i)/" + "Scripts", "file:" + File.separator + File.separator + File.separator + "android_asset/" + "Scripts");
                res = res.replaceAll("(?i)/" + "Content", "file:" + File.separator + File.separator + File.separator + "android_asset/" + "Content");
                res = res.replaceAll("(?i)/" + "bundles", "file:" + File.separator + File.separator + File.separator + "android_asset/" + "Scripts/bundles");
                // CSS background images from the server's upload and img folders are pointed at
                // the local image folder.
                res = res.replace("url(/Uploads/Images/", "url(" + Global.ImageFilePath());
                res = res.replace("url(../img/", "url(" + Global.ImageFilePath());
                // The server page uses a viewport scale of 1.3, which is swapped per zoom setting.
                // Zoom 0 picks by screen size: Small and Noraml give 1.0, Large 1.9 and Xlarge
                // 2.3. Zoom 1 to 5 give 0.7, 1.0, 1.3, 1.9 and 2.3. Zoom 6 keeps 1.3 initially but
                // allows up to 3.0, and any other value leaves 1.3.
                if (Global.Zoom == 0) {
                    if (Global.DisplayLayoutSize == LayoutSize.Small) {
                        res = res.replaceAll("initial-scale=1.3", "initial-scale=1.0").replaceAll("maximum-scale=1.3", "maximum-scale=1.0");
                    } else if (Global.DisplayLayoutSize == LayoutSize.Noraml) {
                        res = res.replaceAll("initial-scale=1.3", "initial-scale=1.0").replaceAll("maximum-scale=1.3", "maximum-scale=1.0");
                    } else if (Global.DisplayLayoutSize == LayoutSize.Large) {
                        res = res.replaceAll("initial-scale=1.3", "initial-scale=1.9").replaceAll("maximum-scale=1.3", "maximum-scale=1.9");
                    } else if (Global.DisplayLayoutSize == LayoutSize.Xlarge) {
                        res = res.replaceAll("initial-scale=1.3", "initial-scale=2.3").replaceAll("maximum-scale=1.3", "maximum-scale=2.3");
                    }
                } else if (Global.Zoom == 1)
                    res = res.replaceAll("initial-scale=1.3", "initial-scale=0.7").replaceAll("maximum-scale=1.3", "maximum-scale=0.7");
                else if (Global.Zoom == 2)
                    res = res.replaceAll("initial-scale=1.3", "initial-scale=1.0").replaceAll("maximum-scale=1.3", "maximum-scale=1.0");
                else if (Global.Zoom == 3)
                    res = res.replaceAll("initial-scale=1.3", "initial-scale=1.3").replaceAll("maximum-scale=1.3", "maximum-scale=1.3");
                else if (Global.Zoom == 4)
                    res = res.replaceAll("initial-scale=1.3", "initial-scale=1.9").replaceAll("maximum-scale=1.3", "maximum-scale=1.9");
                else if (Global.Zoom == 5)
                    res = res.replaceAll("initial-scale=1.3", "initial-scale=2.3").replaceAll("maximum-scale=1.3", "maximum-scale=2.3");
                else if (Global.Zoom == 6)
                    res = res.replaceAll("initial-scale=1.3", "initial-scale=1.3").replaceAll("maximum-scale=1.3", "maximum-scale=3.0");
                Document htmlDoc = Jsoup.parse(res);


                // Each img src is cut to its file name and pointed at the local image folder, so
                // "/Uploads/Images/a.png" becomes ImageFilePath() + "a.png". The name is added to
                // the returned list without removing duplicates. A src that yields an empty name
                // is left unchanged.
                Elements imgElements = htmlDoc.select("img");
                if (imgElements != null) {
                    for (Element element : imgElements) {
                        String src = element.attr("src");
                        String tmpFilename = new File(src).getName();
                        if (tmpFilename != null && !tmpFilename.isEmpty()) {
                            imageNames.add(tmpFilename);
                            element.attr("src", Global.ImageFilePath() + tmpFilename);
                        }
                    }
                }
                // A hidden input with id AnswerImage is appended to the body, exposing the local
                // answer-image folder path in the page.
                String imagePath = "<input id='AnswerImage' type='hidden' value='" + Global.AnswerImageFilePath() + "'/>";
                htmlDoc.body().append(imagePath);
                // The first stylesheet whose href starts with an entry CSS name is pinned to the
                // plain asset file, dropping any suffix. The rtl prefix is tested first because
                // the plain prefix would also match it. The break leaves every later link
                // untouched.
                Elements links = htmlDoc.select("link");
                if (links != null) {
                    for (Element link : links) {
                        String href = link.attr("href");
                        if (href.startsWith("file:///android_asset/Content/css/epoll-entry-rtl")) {
                            link.attr("href", "file:///android_asset/Content/css/epoll-entry-rtl.css");
                            break;
                        }
                        if (href.startsWith("file:///android_asset/Content/css/epoll-entry")) {
                            link.attr("href", "file:///android_asset/Content/css/epoll-entry.css");
                            break;
                        }
                    }
                }
                // Likewise, only the first modernizr script is pointed at the fixed asset name.
                Elements scripts = htmlDoc.select("script");
                if (scripts != null) {
                    for (Element script : scripts) {
                        String src = script.attr("src");
                        if (src.startsWith("file:///android_asset/Scripts/bundles/modernizr")) {
                            script.attr("src", "file:///android_asset/Scripts/bundles/modernizr.js");
                            break;
                        }
                    }
                }
                Files.write(htmlDoc.outerHtml(), new File(Global.HTMLFilePath(), formName + ".html"), Charset.forName("UTF-8"));

                return imageNames;
            }
        }catch (Throwable e) {
            Global.IsOnline = false;
            return null;
        }
        return null;
    }
    /**
     * Downloads one form file into the image folder, replacing any existing copy. Returns false
     * when the name resolves outside that folder, when the download gives null or on any
     * exception.
     */
    public static Boolean GetFormFile(final String filename)
    {
        try {
            Global.IsOnline = false;
            if (!isInsideFolder(new File(Global.ImageFilePath()), new File(Global.ImageFilePath() + filename)))
                return false;
            byte[] res = WebApiComunication.GetStreamAsync(Global.WebApiGetFormFilesAddress()  + filename, Global.BearerToken);
            if (res != null)
            {

                Global.IsOnline = true;
                File directory = new File(Global.ImageFilePath());
                if (!directory.exists()) {
                    directory.mkdir();
                }
                File imagefile = new File(Global.ImageFilePath() + filename);
                if (imagefile.exists())
                    imagefile.delete();
                Files.write(res, imagefile);
                return true;
            }
            else
                return false;
        }catch (Exception e) {
            Global.IsOnline = false;
            return false;
        }
    }
    /**
     * Stores the download only for ScreenSaver.gif or WinnerMessage.gif, each at its own fixed
     * path in the winner-screen folder. Any other name is downloaded but discarded and returns
     * false, with IsOnline left true.
     */
    public static Boolean GetSpecialFile(final String filename) {
        try {
            Global.IsOnline = false;
            byte[] res = WebApiComunication.GetStreamAsync(Global.WebApiGetSpecialFilesAddress()  + filename, Global.BearerToken);
            if (res != null)
            {

                Global.IsOnline = true;
                if (filename.equals("ScreenSaver.gif")) {
                    File directory = new File(Global.WinnerScreenFolderAddress());
                    if (!directory.exists()) {
                        directory.mkdir();
                    }
                    File imagefile = new File(Global.ScreenSaverImageAddress());
                    if (imagefile.exists())
                        imagefile.delete();
                    Files.write(res, imagefile);
                    return true;
                } else if (filename.equals("WinnerMessage.gif")) {
                    File directory = new File(Global.WinnerScreenFolderAddress());
                    if (!directory.exists()) {
                        directory.mkdir();
                    }
                    File imagefile = new File(Global.WinnerMessageImageAddress());
                    if (imagefile.exists())
                        imagefile.delete();
                    Files.write(res, imagefile);
                    return true;
                }
                else
                    return false;
            }
            else
                return false;
        }catch (Exception e) {
            Global.IsOnline = false;
            return false;
        }
    }
    /**
     * Posts the answers and maps the reply text onto an EntryValidationStatus by constant name. An
     * empty reply gives Error and sets UserStatus to ValidInDataBase. A reply that names no
     * constant makes valueOf throw and also gives Error, but IsOnline stays true because this
     * catch does not clear it.
     */
    public static EntryValidationStatus SendAnswersToServer(Map<String,String> formAnswer)
    {
        try {
            Global.IsOnline = false;
            String res = WebApiComunication.postAnswer(Global.WebApiEntryAddress(), formAnswer, Global.BearerToken);
            EntryValidationStatus entryValidationStatus = EntryValidationStatus.Error;
            if ("".equals(res))
                Global.UserStatus = UserStatus.ValidInDataBase;
            else {
                Global.IsOnline = true;
                entryValidationStatus = Enum.valueOf(EntryValidationStatus.class, res);
            }
            return entryValidationStatus;
        }catch (Exception e) {
            return EntryValidationStatus.Error;
        }
    }
    /**
     * Compares canonical paths, so ".." segments are resolved first. The folder gets a trailing
     * separator before the prefix test, so a sibling like /data/htmlx is not taken as inside
     * /data/html. The folder itself also fails this test.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }
    /**
     * Uploads one answer file. Unlike the other calls it leaves IsOnline untouched, and it logs
     * any exception under the tag "epoll" before returning false.
     */
    public static Boolean SendAnswerFileToServer(Answerfile answerfile)
    {
        try {
            return WebApiComunication.post(Global.WebApiGetUploadFilesAddress(), Global.BearerToken, answerfile);
        }catch (Exception e) {
            Log.e("epoll",e.toString());
            return false;
        }
    }
}
