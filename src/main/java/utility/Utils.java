/*
 * Helpers for reading a text file, building and checking MD5 hex digests, appending to a log file,
 * walking a view tree, copying an asset folder to storage, hiding the keyboard and measuring
 * great-circle distance. All but HideSoftKeyboard are static, and none keeps state. Most failures
 * are printed and turned into null, false or a skipped write instead of being thrown.
 */
package utility;

import Controller.Global;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class Utils {

    /**
     * Lines are joined with no separator, so a file holding "a" and "b" on two lines reads as
     * "ab"; read errors propagate to the caller.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File file = new File(filePath);
        List<String> fileLines = Files.readLines(file, Charsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        for (String line : fileLines) {
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

    /**
     * getBytes uses the platform default charset.
     */
    public static String getMd5Hash(String str) {
        return fileByte_MD5Builder(str.getBytes());
    }

    public static String fileByte_MD5Builder(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(bytes);
            byte message[] = md.digest();

            int messageLenght = message.length;
            // Each digest byte becomes two hex digits, so the capacity is the length doubled;
            // MD5's 16 bytes give 32 characters.
            StringBuilder hexString = new StringBuilder(messageLenght << 1);
            for (int i = 0; i < messageLenght; i++) {
                // High nibble, then low nibble, in lower case, e.g. byte 0x3A appends '3' then
                // 'a'; masking keeps negative bytes from sign-extending.
                hexString.append(Character.forDigit((message[i] & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit(message[i] & 0x0f, 16));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // null is reached only when the MD5 algorithm is not available.
        return null;
    }

    public static boolean verifyMd5Hash(String str, String md5) {
        String calculatedMd5 = getMd5Hash(str);
        // Compared case-insensitively, so an upper-case expected hash still matches; a null
        // expected hash gives false.
        return calculatedMd5 != null && calculatedMd5.equalsIgnoreCase(md5);
    }


    @SuppressWarnings("deprecation")
    //Log text to a file
    public static void Log(Context c, String message) {
        // The file is opened in append mode, and each entry is the locale's date-time, a blank
        // line, the message and a blank line; if the data folder does not exist, FileWriter throws
        // and the entry is only printed.
        String filepath = Global.ApplicationStartPath() + "/data/log.txt";

        try (FileWriter fstream = new FileWriter(filepath, true)) {
            String format = DateFormat.getDateTimeInstance().format(new Date());
            fstream.write(format + "\n\n" + message + "\n\n");
            fstream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @SuppressWarnings("deprecation")
    public static void overrideFonts(final Context context, final View v) {

        try {
            // Recurses depth-first into every child of each ViewGroup.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);

                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean CopyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            // Names containing a dot are copied as files and all others are treated as subfolders
            // to recurse into; res stays true only if every copy succeeds, but a failure does not
            // stop the rest. An empty folder is still created and gives true.
            String[] files = assetManager.list(fromAssetPath);
            new File(toPath).mkdirs();
            boolean res = true;
            for (String file : files)
                if (file.contains("."))
                    res &= copyAsset(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);
                else
                    res &= CopyAssetFolder(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromAssetPath);
            File file = new File(toPath);
            // An existing file is deleted and recreated so the copy replaces it completely.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            out = new FileOutputStream(file);
            copyFile(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed here whether the copy succeeded or threw.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The view's context must be an Activity and some view must have focus, or the cast or the
     * getCurrentFocus() call fails.
     */
    public void HideSoftKeyboard(View view) {
        Activity myAct = (Activity) view.getContext();
        InputMethodManager imm = (InputMethodManager)
                myAct.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(myAct.getCurrentFocus().getWindowToken(), 0);
    }


    public static double distance(double lat1, double lon1, double lat2,
                                  double lon2) {

        // Haversine formula: a and b are the sines of half the latitude and longitude differences,
        // d is the distance in km, and it is returned in metres, e.g. one degree of latitude along
        // a meridian gives about 111195 m.
        double R = 6371; // Radius of the earth in km
        lon1 = Math.toRadians(lon1);
        lon2 = Math.toRadians(lon2);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.sin((lat2 - lat1) / 2);
        double b = Math.sin((lon2 - lon1) / 2);

        double d = 2 * R * Math.asin(Math.sqrt(Math.pow(a, 2) + Math.cos(lat1) * Math.cos(lat2) * b * b));
        return d * 1000;

    }
}
