package ca.sydano.epollver4.android;

import Controller.Global;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import utility.JavaScriptInterface;

public class EntryActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_entry);
        Global.Controller().entryActivity = this;
        // SaveAnswerToDB measures the answer's duration from here.
        Global.StartEntryTime = System.currentTimeMillis();

        WebView webView = (WebView) findViewById(R.id.entryWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        webView.loadUrl("file://" + new File(Global.HTMLFilePath() + Global.CurrentFormId + ".html").getAbsolutePath());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Global.Controller().ScreenSaverInterupt();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Global.Controller().ScreenSaverInterupt();
        return super.onKeyDown(keyCode, event);
    }
}
