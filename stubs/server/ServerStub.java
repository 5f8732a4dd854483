/*
 * Stand-in for the survey server, which can't be had here. It serves, on loopback, the addresses
 * that Controller.Global builds, from the data in stubs/data: two users, their forms and form pages,
 * a tour group with locations dated from today, the screen-saver and winner images and the device
 * settings. Its licence answer always refuses. Tests start it in-process; main() runs it alone.
 */
package server;

import Model.Enum.EntryValidationStatus;
import Model.Enum.LicenseStatus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerStub {
    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";
    private final HttpServer http;
    private final File data;
    private final File uploads;
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final Set<String> answerIds = Collections.synchronizedSet(new HashSet<String>());
    /** The answers it took, each as the fields the app posted. */
    public final List<Map<String, String>> answers = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private ServerStub(File data, int port) throws IOException {
        this.data = data;
        this.uploads = Files.createTempDirectory("stub-uploads").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ServerStub start(File data, int port) throws IOException {
        return new ServerStub(data, port);
    }

    public static void main(String[] args) throws IOException {
        ServerStub stub = start(new File(args.length > 1 ? args[1] : "stubs/data"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in at " + stub.address() + ", uploads in " + stub.uploads());
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The folder that uploaded answer files are stored in, under their names. */
    public File uploads() {
        return uploads;
    }

    public void stop() {
        http.stop(0);
        File[] files = uploads.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
        uploads.delete();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/Token")) {
                token(exchange, form(body));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject user = authorization == null ? null : tokens.get(authorization.replace("Bearer ", ""));
            if (user == null) {
                send(exchange, 401, "");
            } else if (path.equals("/api/v1/User/GetCurrentUser")) {
                JSONObject info = new JSONObject();
                for (String key : new String[]{"id", "username", "firstname", "lastname"})
                    info.put(key, user.get(key));
                send(exchange, 200, info.toString());
            } else if (path.equals("/api/v1/UserForm/GetCurrentUserForms") || path.equals("/api/v1/UserForm/GetTabletCurrentUserForms")) {
                send(exchange, 200, deviceData(user).toString());
            } else if (path.equals("/api/v1/UserForm/GetDeviceSetting")) {
                send(exchange, 200, deviceSetting().toString());
            } else if (path.startsWith("/api/v1/UserForm/GetTourLocations/")) {
                JSONArray locations = tourLocations(user, Long.parseLong(lastSegment(path)));
                send(exchange, locations == null ? 404 : 200, locations == null ? "" : locations.toString());
            } else if (path.startsWith("/Answer/KioskAndroidAppGetForm/") || path.startsWith("/Answer/TabletAppGetForm/")) {
                String formId = new String(Base64.getMimeDecoder().decode(lastSegment(path)), StandardCharsets.UTF_8);
                JSONObject form = find(readArray("forms.json"), "formid", Long.parseLong(formId));
                send(exchange, form == null ? 404 : 200, form == null ? "" : page(form));
            } else if (path.startsWith("/api/v1/UserForm/GetFileAsync/")) {
                sendFile(exchange, new File(data, "files"), lastSegment(path));
            } else if (path.startsWith("/api/v1/UserForm/GetSpecialFileAsync/")) {
                sendFile(exchange, new File(data, "special"), lastSegment(path));
            } else if (path.equals("/Answer/KioskAppEntry/") || path.equals("/Answer/TabletAppEntry/")) {
                send(exchange, 200, answer(form(body)).name());
            } else if (path.equals("/Form/UploadAnswerFile/")) {
                upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                send(exchange, 200, "true");
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> fields) throws Exception {
        JSONArray users = readArray("users.json");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equalsIgnoreCase(fields.get("username"))
                    && user.getString("password").equals(fields.get("password"))
                    && "password".equals(fields.get("grant_type"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer").toString());
                return;
            }
        }
        send(exchange, 400, new JSONObject().put("error", "invalid_grant").toString());
    }

    private JSONObject deviceData(JSONObject user) throws Exception {
        JSONObject device = readObject("device.json");
        JSONArray forms = new JSONArray();
        JSONArray allForms = readArray("forms.json");
        JSONArray userForms = user.getJSONArray("forms");
        for (int i = 0; i < userForms.length(); i++) {
            JSONObject form = find(allForms, "formid", userForms.getLong(i));
            form.remove("images");
            forms.put(form);
        }
        JSONArray groups = new JSONArray();
        JSONArray allGroups = readArray("tourgroups.json");
        for (int i = 0; i < allGroups.length(); i++) {
            JSONObject group = allGroups.getJSONObject(i);
            if (group.getString("username").equals(user.getString("username"))) {
                group.remove("locations");
                group.remove("username");
                groups.put(group);
            }
        }
        return new JSONObject()
                .put("settinglastupdate", device.get("settinglastupdate"))
                .put("licensestatus", LicenseStatus.DontHaveLicense.ordinal())
                .put("appversion", device.get("appversion"))
                .put("filessize", device.get("filessize"))
                .put("forms", forms)
                .put("tourgroups", groups);
    }

    private JSONObject deviceSetting() throws Exception {
        JSONObject device = readObject("device.json");
        JSONObject setting = new JSONObject();
        for (String key : new String[]{"kioskservercomunicationtime", "tabletservercomunicationtime", "kioskscreensavertime"})
            setting.put(key, device.getInt(key));
        return setting.put("screensavermd5", md5(new File(data, "special/ScreenSaver.gif")))
                .put("winnermessagemd5", md5(new File(data, "special/WinnerMessage.gif")))
                .put("lastupdate", device.get("settinglastupdate"));
    }

    /** The group's locations, each first dated "daysfromtoday" days from today; null for a group the user lacks. */
    private JSONArray tourLocations(JSONObject user, long groupId) throws Exception {
        JSONObject group = find(readArray("tourgroups.json"), "tourgroupid", groupId);
        if (group == null || !group.getString("username").equals(user.getString("username")))
            return null;
        JSONArray locations = group.getJSONArray("locations");
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.ENGLISH);
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            Calendar first = Calendar.getInstance();
            first.add(Calendar.DAY_OF_MONTH, location.getInt("daysfromtoday"));
            location.remove("daysfromtoday");
            location.put("firstdate", format.format(first.getTime()));
            location.put("userid", user.getString("id"));
            location.put("username", user.getString("username"));
            location.put("usersname", user.getString("firstname") + " " + user.getString("lastname"));
            for (int column = 1; column <= 20; column++)
                location.put("column" + column, location.optString("column" + column, ""));
        }
        return locations;
    }

    private String page(JSONObject form) throws Exception {
        StringBuilder images = new StringBuilder();
        JSONArray names = form.optJSONArray("images");
        for (int i = 0; names != null && i < names.length(); i++)
            images.append("<img src=\"/Uploads/Images/").append(names.getString(i)).append("\">\n");
        return read("form.html").replace("{formid}", String.valueOf(form.getLong("formid")))
                .replace("{formname}", form.getString("formname")).replace("{images}", images);
    }

    private EntryValidationStatus answer(Map<String, String> fields) throws Exception {
        String formId = fields.get("FormId");
        if (formId == null || find(readArray("forms.json"), "formid", Long.parseLong(formId)) == null)
            return EntryValidationStatus.FormDeleted;
        if (!answerIds.add(fields.get("AnswerUniqueId")))
            return EntryValidationStatus.FormDuplicateAnswer;
        answers.add(fields);
        return EntryValidationStatus.None;
    }

    private void upload(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int nameStart = text.indexOf("filename=\"") + 10;
        String name = new File(text.substring(nameStart, text.indexOf('"', nameStart))).getName();
        int start = text.indexOf("\r\n\r\n", nameStart) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        Files.write(new File(uploads, name).toPath(), java.util.Arrays.copyOfRange(body, start, end));
    }

    private void sendFile(HttpExchange exchange, File folder, String name) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            send(exchange, 404, "");
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static JSONObject find(JSONArray items, String key, long id) throws Exception {
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getLong(key) == id)
                return items.getJSONObject(i);
        return null;
    }

    private static Map<String, String> form(byte[] body) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return fields;
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private JSONArray readArray(String name) throws Exception {
        return new JSONArray(read(name));
    }

    private JSONObject readObject(String name) throws Exception {
        return new JSONObject(read(name));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
