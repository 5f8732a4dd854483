/*
 * Shows an offline HTML map in a WebView that fills the fragment's layout. onCreateView inflates
 * the layout and passes its WebView to initialWebView. initialWebView sets up settings, permission
 * handling and input listeners, and exposes a MapJavaScriptInterface to the page as "Android". It
 * then reads map.html from the "Map" folder of the app's external files directory and loads it,
 * using that directory as the base URL. Each touch or key on the WebView reports activity to the
 * shared controller. The static helpers classify a content Uri by comparing its authority string.
 */
package ca.sydano.epollver4.android;

import Controller.Global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.File;

import utility.MapJavaScriptInterface;
import utility.Utils;

public class MapFragment extends Fragment {
    WebView webViewShowMAP;
    /**
     * Text of map.html as read in initialWebView; it is handed to loadDataWithBaseURL as the page
     * source.
     */
    String FileContent;
    /**
     * External files directory of the app; it is both the parent of the "Map" folder and the base
     * that relative URLs in the page resolve against.
     */
    File DataAddresss;
    Bundle savedInstanceStateT = null;
    final Fragment activity = this;
    private final static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 101;
    //webKit
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;
    private PermissionRequest myRequest;
    private Uri mCapturedImageURI = null;

    /**
     * Reports user activity through the controller's ScreenSaverInterupt and always returns true;
     * the WebView touch and key listeners call it and ignore the result.
     */
    public boolean onIntruptEvent() {
        Global.Controller().ScreenSaverInterupt();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_map, container, false);

        webViewShowMAP = (WebView)rootView.findViewById(R.id.entryWebView);
        // Every inflated view holds a new WebView, restored or not, so each one is set up.
        initialWebView();

        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initialWebView() {
        Context context = getContext();
        DataAddresss = context.getExternalFilesDir(null);
        // With an external directory of ".../files", map.html is read from
        // ".../files/Map/map.html".
        File MapAddresss = new File(DataAddresss, "Map");

        webViewShowMAP.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Passing false clears only the in-memory cache; cached files on disk are kept.
        webViewShowMAP.clearCache(false);
        webViewShowMAP.getSettings().setBuiltInZoomControls(true);
        webViewShowMAP.getSettings().setSupportZoom(true);
        // Pinch zoom stays enabled, but the on-screen zoom buttons are hidden.
        webViewShowMAP.getSettings().setDisplayZoomControls(false);

        webViewShowMAP.getSettings().setSupportMultipleWindows(false);

        // File and content access let the page, which is loaded from local files, reach other
        // local files and content Uris.
        webViewShowMAP.getSettings().setAllowFileAccess(true);
        webViewShowMAP.getSettings().setAllowContentAccess(true);

        // this allows the WebView to access Javascript from the offline (file://) versions of the pages
        webViewShowMAP.getSettings().setAllowFileAccessFromFileURLs(true);
        webViewShowMAP.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // allows 3rd party cookies
        webViewShowMAP.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webViewShowMAP, true);

        webViewShowMAP.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Database and DOM storage give the page's scripts persistent client-side storage.
        webViewShowMAP.getSettings().setDatabaseEnabled(true);
        webViewShowMAP.getSettings().setDomStorageEnabled(true);

        webViewShowMAP.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webViewShowMAP.getSettings().setJavaScriptEnabled(true);
        webViewShowMAP.getSettings().setGeolocationEnabled(true);
        // Geolocation data for the page is kept under the app's internal files directory.
        webViewShowMAP.getSettings().setGeolocationDatabasePath(context.getFilesDir().getPath());
        webViewShowMAP.getSettings().setDefaultTextEncodingName("utf-8");


        // This static call turns on remote debugging for every WebView in the process, not only
        // this one.
        WebView.setWebContentsDebuggingEnabled(true);

        webViewShowMAP.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only the local map page gets what it asks for.
                if ("file".equals(request.getOrigin().getScheme()))
                    request.grant(request.getResources());
                else
                    request.deny();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to any origin without showing a prompt; the false third argument
                // means the grant is not remembered, so every later request comes back here.
                callback.invoke(origin, true, false);
            }

        });

        // Only onTouch is used: it reports activity and returns false, so the WebView still
        // receives the touch for scrolling and zooming.
        webViewShowMAP.setOnTouchListener(new View.OnTouchListener() {
            private int fingerState = 0;
            public static final int FINGER_RELEASED = 0;
            public static final int FINGER_TOUCHED = 1;
            public static final int FINGER_DRAGGING = 2;
            public static final int FINGER_UNDEFINED = 3;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onIntruptEvent();
                return false;
            }
        });

        webViewShowMAP.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                onIntruptEvent();
                // Returning false leaves the key event to the WebView's normal handling.
                return false;
            }
        });

        // The bridge wraps the controller's formListActivity. It is added before the page loads
        // because an added interface is only injected into the next page that loads.
        MapJavaScriptInterface javaScriptInterface = new MapJavaScriptInterface(Global.Controller().formListActivity);
        webViewShowMAP.addJavascriptInterface(javaScriptInterface, "Android");

        try {
            FileContent = Utils.getStringFromFile(MapAddresss.getAbsolutePath() + "/map.html");
            // Relative URLs in map.html resolve against the files directory itself, not the Map
            // folder, so page resources under Map need a "Map/" prefix.
            webViewShowMAP.loadDataWithBaseURL("file:///"+DataAddresss+"/", FileContent, "text/html", "utf-8", null);
            webViewShowMAP.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                }

                // Both branches return true, so the WebView never navigates on its own; file: URLs
                // are reloaded here, where the "Android" bridge is available.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Local pages stay in this WebView with its bridge; any other site opens outside.
                    if (url.startsWith("file:"))
                        view.loadUrl(url);
                    else
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling drops any page whose certificate fails, with no prompt.
                    handler.cancel();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }
            });
        } catch (Throwable e) {
            // A read failure is only logged. The WebView keeps the settings and listeners already
            // applied, but no page is loaded and no WebViewClient is set.
            Log.e(getString(R.string.app_name), e.getMessage());
        }


    }


    /**
     * Putting the constant on the left of equals makes a Uri with no authority return false; the
     * uri argument itself must not be null.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    /** @return  Determine if the Uri authority is DownloadsProvider. */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    /**
     * @return  Determine if the Uri authority is MediaProvider.
     * */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    /** @return  Determine if the Uri authority is Google Photos.*/
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }


}
