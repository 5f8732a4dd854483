/*
 * Bridges a web form running in a WebView to the app, with each annotated method callable from
 * page script and working through fields on Global or calls to Global.Controller(). Leaving
 * without saving and submitting both clear the current location-bound form and the form-entry
 * flag, then return to the form list. Submit persists the answer files and the answer and starts a
 * send before it schedules that return after a delay. The other methods give the page values such
 * as the thanks message, coordinates, store data as JSON and a fresh GUID, or save blob data
 * through the controller.
 */
package utility;

import Controller.Global;

import Model.View.FormViewModel;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * @description This using in form to manage js execution
 */
public class JavaScriptInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    public JavaScriptInterface(Context c) {
        mContext = c;
    }

    /**
     * Discards the entry by clearing the answer file instead of saving it, returns to the form
     * list, and in kiosk mode shows the screen saver at once.
     */
    @JavascriptInterface
    public void ExitWithoutSave() {
        Global.CurrentUserFormByLocation = null;
        Global.FormEntryIsShow = false;
        Global.Controller().ClearAnswerFile();
        Global.Controller().BackToFormList();
        if (Global.KioskMode) {
            Global.Controller().ShowScreenSaverNow();
        }
    }

    /**
     * Saves the answer-file list before the answer, then starts a send with false; returns true at
     * once, while the return to the form list happens later on a separate thread.
     */
    @JavascriptInterface
    public boolean Submit(final String answerJson, final String crmGuid, final String uniqueCode) {
        Global.CurrentUserFormByLocation = null;
        Global.FormEntryIsShow = false;
        int wait = 500;
        Global.Controller().SaveAnswerFilesListToDB();
        Global.Controller().SaveAnswerToDB(answerJson, crmGuid, uniqueCode);
        Global.Controller().SendAllDataToserver(false);

        // The delay is 500 ms normally and 4000 ms in kiosk mode.
        if (Global.KioskMode) {
            wait = 4000;
        }
        ScheduledExecutorService worker =
                Executors.newSingleThreadScheduledExecutor();

        // The TimerTask is only used as a Runnable here; no Timer is involved.
        worker.schedule(new TimerTask() {
            @Override
            public void run() {
                Global.Controller().BackToFormList();
                // The screen saver is skipped while a winner view is showing.
                if (Global.KioskMode && !Global.WinnerIsShow) {
                    Global.Controller().ShowScreenSaverNow();
                }
            }
        }, wait, TimeUnit.MILLISECONDS);
        // The default shutdown policy of a scheduled executor still runs delayed tasks already
        // queued, so the navigation still happens and the thread can then end.
        worker.shutdown();
        return true;
    }

    /**
     * Linear search of the active forms for the current form id; an empty string is returned if
     * none matches.
     */
    @JavascriptInterface
    public String GetThanksMessage() {
        for (FormViewModel form : Global.ActiveUserFormList) {
            if (form.FormId.equals(Global.CurrentFormId)) {
                return form.ThanksMessage;

            }
        }
        return "";
    }

    @JavascriptInterface
    public String ScreenSaverIntrupt() {
        Global.Controller().ScreenSaverInterupt();
        return "";
    }

    @JavascriptInterface
    public String SaveFile(String blobData, int questionId, String webUrl) {
        return Global.Controller().SaveFormBlobFileToSD(blobData, questionId, webUrl);

    }

    @JavascriptInterface
    public String SaveImageFile(String blobData, int questionId, String webUrl) {
        return Global.Controller().SaveImageFormBlobFileToSD(blobData, questionId, webUrl);

    }

    @JavascriptInterface
    public boolean AccesstoUploadFile() {
        return Global.ServerFilesSize;
    }

    /**
     * In kiosk mode both coordinates come back as 0; otherwise true selects latitude and false
     * selects longitude.
     */
    @JavascriptInterface
    public double GetLocation(boolean lat) {
        double res = 0;
        if (!Global.KioskMode) {
            if (lat) {
                res = Global.LocationLAT;
            } else {
                res = Global.LocationLNG;
            }
        }
        return res;
    }

    /**
     * Serializes the current location-bound form; gives an empty string once exit or submit has
     * cleared it.
     */
    @JavascriptInterface
    public String GetStoreData() {
        if (Global.CurrentUserFormByLocation != null) {
            return new Gson().toJson(Global.CurrentUserFormByLocation);
        }
        return "";
    }

    @JavascriptInterface
    public String GetGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Nothing happens if no view in the entry activity has focus.
     */
    @JavascriptInterface
    public void HideKeyboard() {
        View view = Global.Controller().entryActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) Global.Controller().entryActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


}
