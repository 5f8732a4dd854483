/*
 * Logs a user in against a server or a local database, keeps the local store of forms, tour
 * groups, answers and settings in step with the server, and picks which screen is shown. A
 * scheduled send/receive job calls TryToSendRecive, which rechecks the user, uploads pending
 * answers and then pulls forms, files, license state and device settings. A second executor
 * uploads saved answer files, and a Timer updates online status, the screen-saver counter and the
 * license warning. State is shared through static fields of Global, and a form becomes usable only
 * once GetUserFormVM lists it in Global.ActiveUserFormList.
 */
package Controller;

import Model.DB.Answer;
import Model.DB.Answerfile;
import Model.DB.Appsetting;
import Model.DB.Form;
import Model.DB.Formfile;
import Model.DB.Tourgroup;
import Model.DB.Tourlocation;
import Model.DB.User;
import Model.DB.Userform;
import Model.DTO.DeviceDTO;
import Model.DTO.DeviceSettingDTO;
import Model.Enum.EntryValidationStatus;
import Model.Enum.FileType;
import Model.Enum.FormType;
import Model.Enum.LayoutSize;
import Model.Enum.LicenseStatus;
import Model.Enum.UserStatus;
import Model.View.FormViewModel;

import Service.AnswerFileService;
import Service.AnswerService;
import Service.AppSettingService;
import Service.FormFileService;
import Service.FormService;
import Service.Interface.IAnswerFileService;
import Service.Interface.IAnswerService;
import Service.Interface.IAppSettingService;
import Service.Interface.IFormFileService;
import Service.Interface.IFormService;
import Service.Interface.ITourLocationService;
import Service.Interface.ITourService;
import Service.Interface.IUserFormService;
import Service.Interface.IUserService;
import Service.TourLocationService;
import Service.TourService;
import Service.UserFormService;
import Service.UserService;

import WebAPIService.DeviceAPI;
import WebAPIService.FormAPI;
import WebAPIService.TourAPI;
import WebAPIService.UserAPI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import ca.sydano.epollver4.android.EntryActivity;
import ca.sydano.epollver4.android.FormListActivity;
import ca.sydano.epollver4.android.LoginActivity;
import ca.sydano.epollver4.android.MapActivity;
import ca.sydano.epollver4.android.ScreenSaverActivity;
import ca.sydano.epollver4.android.SettingActivity;
import ca.sydano.epollver4.android.WinnerActivity;

import com.google.common.io.Files;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import utility.Utils;

/**
 * Owns one instance of each service and the live activity references; its fields are read and
 * written from the UI thread, both scheduled executors and the refresh Timer alike.
 */
public class Controller {

    /**
     * Activity references used to launch, finish and post UI work to screens; several methods wrap
     * their use in try/catch because a reference can be null.
     */
    public EntryActivity entryActivity;
    public FormListActivity formListActivity;
    public ScreenSaverActivity screenSaverActivity;
    public WinnerActivity winnerActivity;
    public SettingActivity settingActivity;
    public MapActivity mapActivity;
    /**
     * Advanced by 2 on each refresh tick while in kiosk mode and reset to 0 by
     * ScreenSaverInterupt; the screen saver opens when it reaches Global.ScreenSaverTime.
     */
    public int screenSaverTimerCounter = 0;
    public LoginActivity loginActivity;

    /**
     * True while TryToSendRecive runs, so a manual sync and the scheduled job do not run the
     * send/receive body at the same time.
     */
    public boolean islock = false;

    int timerReceiveAndSendInterval = Global.ReciveTimerInterval;
    private Timer refreshTimer;
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledExecutorService scheduledExecutorServiceForSendingAnswerFiles;
    private Runnable SendReciveTask;
    private Runnable SendAnswerFilesTask;
    /**
     * True between EnableTimers and DissableTimers; both methods check it so repeated calls do
     * nothing.
     */
    private boolean timerStatus = false;
    /**
     * Toggles between 0 and 1 on each refresh tick; the no-license toast is shown only on ticks
     * where it is 0, that is every other tick.
     */
    int showLicenseMessage = 0;

    /**
     * Set while SendAllAnswerFilesToServer is uploading so an overlapping run skips the upload
     * loop.
     */
    private boolean SendingAnswerFileIsBusy = false;

    private IUserService UserService = new UserService();
    private IFormService FormService = new FormService();
    private ITourService TourService = new TourService();
    private ITourLocationService TourLocationService = new TourLocationService();
    private IUserFormService UserFormService = new UserFormService();
    private IFormFileService FormFileService = new FormFileService();
    private IAnswerFileService AnswerFileService=new AnswerFileService();
    private IAnswerService AnswerService=new AnswerService();
    private IAppSettingService AppSettingService = new AppSettingService();


    //region Service

    public void TryToSendRecive() {
        {
            // Skip the whole cycle if another run is in progress; the finally block clears the
            // flag even when a step throws, otherwise every later cycle would be skipped.
            if (!islock) {
                try {
                    islock = true;
                    // Background recheck: CheckUser with showMessage false marks the user as valid
                    // in the database first and upgrades to ValidInServer only when the server
                    // authenticates and returns user info.
                    if (Global.UserStatus != UserStatus.ValidInServer)
                        CheckUser(Global.UserName, Global.Password, false);

                    if (Global.UserStatus == UserStatus.ValidInServer) {

                        // Answers are uploaded only while licensed, but forms and settings are
                        // still pulled so a license granted on the server is picked up.
                        if (Global.HaveLicense)
                            SendAnswersToServer();

                        GetCurrentUserForms();
                    }


                } catch (Exception ex) {
                    // Any failure ends this cycle; the next scheduled run tries again.
                    Log.e("Error",ex.getMessage());
                }finally {
                    islock = false;
                }
            }

        }
    }

    /**
     * Cancels both scheduled jobs and the refresh Timer. The answer-file executor is shut down and
     * recreated by EnableTimers, while the send/receive executor and its task object stay alive
     * and are reused on the next EnableTimers call.
     */
    public void DissableTimers() {
        if (timerStatus) {
            changeSendAnswerFileInterval(0);
            scheduledExecutorServiceForSendingAnswerFiles.shutdown();
            changeTryToSendReciveInterval(0);

            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
            timerStatus = false;

        }
    }
    /**
     * Starts the three periodic jobs. The send/receive executor and Runnable are built only on the
     * first call; later calls just reschedule the existing task.
     */
    public void EnableTimers() {
        if (!timerStatus) {


            if (SendReciveTask==null) {
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

                SendReciveTask = new Runnable() {
                    public void run() {
                        TryToSendRecive();
                    }
                };
                // This schedule is cancelled by the next call, which reschedules the task with the
                // default interval, so the default is the one left in effect.
                changeTryToSendReciveInterval(20000L);
            }
            // Uses Global.ReciveTimerIntervalDefault rather than the value loaded from settings
            // into Global.ReciveTimerInterval; with an initial delay of 0 the first run starts
            // right away.
            changeTryToSendReciveInterval(Global.ReciveTimerIntervalDefault);
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                // First tick after 1 second, then every 5 seconds; the task posts its work to the
                // form-list UI thread.
                refreshTimer.schedule(new RefreshTimerTask(), 1000, 5000L);
            }
            // A fresh executor is needed here because DissableTimers shuts the previous one down
            // and a shut-down executor rejects new schedules.
            scheduledExecutorServiceForSendingAnswerFiles = Executors.newSingleThreadScheduledExecutor();


            SendAnswerFilesTask = new Runnable() {
                public void run() {
                    SendAllAnswerFilesToServer();
                }
            };
            // Answer files are retried every 15 seconds; entries that fail to upload stay in the
            // database until a later run succeeds.
            changeSendAnswerFileInterval(15L);
            timerStatus = true;
        }
    }
    /**
     * Replaces the send/receive schedule: the current future is cancelled (interrupting a run in
     * progress), and a new fixed-delay schedule starts at once only when the interval is positive,
     * so 0 just stops the job.
     */
    public void changeTryToSendReciveInterval(long milliseconds) {
        try {
            if (futureTaskSendingAnswerText != null)
                futureTaskSendingAnswerText.cancel(true);
            if (milliseconds > 0) {
                // Fixed delay counts from the end of one run to the start of the next, so a slow
                // sync pushes later runs back instead of stacking them.
                futureTaskSendingAnswerText = scheduledExecutorService.scheduleWithFixedDelay(SendReciveTask, 0, milliseconds, TimeUnit.MILLISECONDS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Same pattern as changeTryToSendReciveInterval but in seconds: e.g. 15 runs the upload 15 s
     * after each run ends, and 0 only cancels.
     */
    public void changeSendAnswerFileInterval(long secound) {
        try {
            if (futureTaskSendingAnswerFiles != null)
                futureTaskSendingAnswerFiles.cancel(true);
            if (secound > 0) {
                futureTaskSendingAnswerFiles = scheduledExecutorServiceForSendingAnswerFiles.scheduleWithFixedDelay(SendAnswerFilesTask, 0, secound, TimeUnit.SECONDS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private ScheduledFuture<?> futureTaskSendingAnswerText;
    private ScheduledFuture<?> futureTaskSendingAnswerFiles;

    public void RefreshFormListUI(final FormListActivity formListActivity) {
        // Checks the field but posts through the argument; callers pass the field itself, so both
        // refer to the same activity.
        if (this.formListActivity != null)
            formListActivity.runOnUiThread(new Runnable() {
                public void run() {
                    formListActivity.refreshFormList();
                }
            });
    }
    public void refreshLocationListUI(final FormListActivity formListActivity) {
        if (this.formListActivity != null)
            formListActivity.runOnUiThread(new Runnable() {
                public void run() {
                    formListActivity.refreshLocationList();
                }
            });
    }

    public void ScreenSaverInterupt() {
        screenSaverTimerCounter = 0;
    }

    /**
     * Saves one base64 data URL (the part after the first comma, e.g. "data:...;base64,AAAA" gives
     * "AAAA") as a .webm file and queues an Answerfile record for it. Returns the file URI as
     * text, or an empty string on any failure, including input without a comma, which throws on
     * index 1 and is caught below.
     */
    public String SaveFormBlobFileToSD(String jsonIn,int fileCounter,String answerUniqId) {
        try {
            String namefile = "";
            File myDirectory = new File(Global.AnswerImageFilePath());
            if (!myDirectory.exists())
                myDirectory.mkdir();

            // Counter 0 gets a random UUID name; other counters use the answer id plus counter,
            // e.g. id "abc" and counter 2 give "abc-2.webm".
            if (fileCounter ==0)
                namefile = Global.AnswerImageFilePath() + "audio" + fileCounter + "-" + UUID.randomUUID().toString() + ".webm";
            else
                namefile = Global.AnswerImageFilePath() + answerUniqId + "-" +fileCounter + ".webm";

            // An answer id containing path segments such as "../" that resolve outside the answer
            // folder makes the method return an empty string without writing.
            if (!isInsideDirectory(myDirectory, new File(namefile)))
                return "";

            byte[] decodedString = Base64.decode(jsonIn.split(",")[1], Base64.DEFAULT);

            File file = new File(namefile); FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(file);

                // Writes bytes from the specified byte array to this file output stream
                fos.write(decodedString);

            } catch (FileNotFoundException e) { System.out.println("File not found" + e); return "";
            } catch (IOException ioe) {
                System.out.println("Exception while writing file " + ioe);
                return "";
            } finally {
                // close the streams using close method
                try { if (fos != null) {  fos.close(); }
                } catch (IOException ioe) { System.out.println("Error while closing stream: " + ioe); }
            }

            // AnswerId is left as 0 and the record is only added to the in-memory list;
            // SaveAnswerFilesListToDB persists it later.
            Uri uri = Uri.fromFile(new File(namefile));
            Answerfile answerfile=new Answerfile();
            answerfile.FormId=Global.CurrentFormId;
            answerfile.Uploaded=false;
            answerfile.Filename=namefile;
            answerfile.AnswerId = 0l;

            Global.Controller().AddNewAnswerFile(answerfile);

            return uri.toString();
        } catch (Exception ex) {
            Log.e("Error",ex.getMessage());
            return "";
        }
    }
    /**
     * Same flow as SaveFormBlobFileToSD but writes .png files with the "image" prefix for counter
     * 0; both queue the file in Global.AnswerFilesList and return its file URI or an empty string.
     */
    public  String SaveImageFormBlobFileToSD(String jsonIn,int fileCounter,String answerUniqId) {
        try {
            String namefile = "";
            File myDirectory = new File(Global.AnswerImageFilePath());
            if (!myDirectory.exists())
                myDirectory.mkdir();

            if (fileCounter ==0)
                namefile = Global.AnswerImageFilePath() + "image" + fileCounter + "-" + UUID.randomUUID().toString() + ".png";
            else
                namefile = Global.AnswerImageFilePath() + answerUniqId + "-" +fileCounter + ".png";

            if (!isInsideDirectory(myDirectory, new File(namefile)))
                return "";

            byte[] decodedString = Base64.decode(jsonIn.split(",")[1], Base64.DEFAULT);

File file = new File(namefile);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);

                // Writes bytes from the specified byte array to this file output stream
                fos.write(decodedString);

            } catch (FileNotFoundException e) { System.out.println("File not found" + e); return "";
            } catch (IOException ioe) {
                System.out.println("Exception while writing file " + ioe);
                return "";
            } finally {
                // close the streams using close method
                try { if (fos != null) {  fos.close(); }
                } catch (IOException ioe) { System.out.println("Error while closing stream: " + ioe); }
            }

            Uri uri = Uri.fromFile(new File(namefile));
            Answerfile answerfile=new Answerfile();
            answerfile.FormId=Global.CurrentFormId;
            answerfile.Uploaded=false;
            answerfile.Filename=namefile;
            answerfile.AnswerId = 0l;
            Global.Controller().AddNewAnswerFile(answerfile);
            return uri.toString();
        } catch (Exception ex) {
            Log.e("Error",ex.getMessage());
            return "";
        }
    }
    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test.
     */
    private boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        // The trailing separator keeps a sibling folder from matching: base "/data/answers/" does
        // not prefix "/data/answers2/x.png", while base "/data/answers" would.
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
    //endregion
    //region ScreenSaver
    public void CheckScreenSaverTimerCounter() {
        if (Global.KioskMode) {
            if (screenSaverTimerCounter < Global.ScreenSaverTime)
                screenSaverTimerCounter += 2;
            if (screenSaverTimerCounter >= Global.ScreenSaverTime) {
                screenSaverTimerCounter = 0;
                // The winner and entry screens may not exist; the empty catch absorbs the
                // NullPointerException so the screen saver still opens.
                try {
                    Global.WinnerIsShow = false;
                    winnerActivity.finish();
                } catch (Exception e) {
                }
                try {
                    entryActivity.finish();
                    Global.FormEntryIsShow = false;
                } catch (Exception e) {
                }
                // Launches from the form-list activity with FLAG_ACTIVITY_CLEAR_TASK added by
                // ActivityShow.
                ActivityShow(FormType.ScreenSaver, formListActivity);
            }
        }
    }

    /**
     * Setting the counter to the threshold skips the increment and makes the check open the screen
     * saver immediately, though only in kiosk mode.
     */
    public void ShowScreenSaverNow() {
        Global.Controller().screenSaverTimerCounter = Global.ScreenSaverTime;
        Global.Controller().CheckScreenSaverTimerCounter();
    }
    public void UpdateOfflineOnlineStatus() {
        if (formListActivity != null) {
            formListActivity.runOnUiThread(new Runnable() {
                public void run() {
                    formListActivity.updateOfflineOnlineStatus();
                }
            });
        }
    }

    /**
     * Moves the code to WinnerCodeTMP and clears the original, so the winner screen opens once per
     * code even if this is called again.
     */
    public void CheckWinner() {
        if (Global.WinnerCode != 0L) {
            Global.WinnerCodeTMP = Global.WinnerCode;
            Global.WinnerCode = 0L;
            ActivityShow(FormType.Win,loginActivity);
        }
    }
    //endregion

    public Boolean RemoveAllAnswers(){
        return AnswerService.DeleteAllAnswers();
    }
    /**
     * Manual sync. The message shows the interval in seconds with a floor of 1 second, e.g. 300000
     * ms is shown as 300. With showMessage true all answers are first reset to status None, so
     * answers the server rejected earlier are picked up again by SendAnswersToServer.
     */
    public void SendAllDataToserver(boolean showMessage) {
        int interval = Global.ReciveTimerInterval > 1000 ? Global.ReciveTimerInterval : 1000;
        if (showMessage) {
            AnswerService.UpdateAllStatus(EntryValidationStatus.None);
            ShowMessage(formListActivity,"همگام سازی", "همگام سازی اطلاعات به طور خودکار در هر " + interval / 1000 + " ثانیه انجام می شود");
        }

        // The network work runs on a new thread, and is skipped when a scheduled run already holds
        // the lock.
        if (!islock) {
            Thread callSendAndRecive = new Thread(new CallSendReciveManually());
            callSendAndRecive.start();
         }

    }
    /**
     * Runnable wrapper so a manual sync runs TryToSendRecive off the calling thread; any exception
     * is dropped.
     */
    class CallSendReciveManually implements Runnable {

        public void run() {
            try {
                TryToSendRecive();
            } catch (Exception e) {

            }
        }
    }

    //region GlobalFunction
    public void ApplicationExit() {
        try {
            if (winnerActivity != null)
                winnerActivity.finishAndRemoveTask();
            if (screenSaverActivity != null)
                screenSaverActivity.finishAndRemoveTask();
            if (entryActivity != null)
                entryActivity.finishAndRemoveTask();
            if (mapActivity != null)
                mapActivity.finishAndRemoveTask();
            if (formListActivity != null)
                formListActivity.finishAndRemoveTask();
            if (loginActivity != null)
                loginActivity.finishAndRemoveTask();
            System.exit(0);
        } catch (Exception e) {

        }
    }
    /**
     * Posts a short toast on the activity's UI thread so callers on background threads can use it;
     * only the message is displayed, the title is not. The activity must not be null.
     */
    public void ShowMessage(final Activity activity, final String title, final String message) {
       activity.runOnUiThread(new Runnable() {
           public void run() {
               Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
           }
       });
    }
    public Appsetting GetAppSettingData() {
        return AppSettingService.GetAppSetting();
    }
    public Boolean SetAppSettingData(Appsetting inputData) {
        AppSettingService.UpdateAppSetting(inputData);
        return true;
    }
    /**
     * Loads stored settings into Global, creating and saving defaults when none exist. A
     * "domain/name" username is split: e.g. "Acme/bob" becomes "acme/bob", the server base address
     * is built from "acme" and Global.UserName becomes "bob"; without a slash the whole lowercased
     * value is the user name.
     */
    public Appsetting LoadAppSettingData() {
        Appsetting getSetting = GetAppSettingData();
        if (getSetting == null) {
            getSetting = new Appsetting();
            getSetting.Kioskmode = Global.KioskMode;
            getSetting.Username = "setting";
            getSetting.Password = "SETTING_PASSWORD";
            getSetting.Recivetimerinterval = Global.ReciveTimerIntervalDefault;
            getSetting.Screensavertime = Global.ScreenSaverTime;
            getSetting.Serverbaseaddress = Global.ServerBaseAddressDefault;
            getSetting.Havelicense = Global.HaveLicense;
            getSetting.Zoom = Global.Zoom;
            SetAppSettingData(getSetting);
        }
        String[] userDomain = getSetting.Username.toLowerCase().split("/");
        if (userDomain.length > 1) {
            Global.ServerBaseAddressDefault = "https://" + userDomain[0] + ".forms.example";
            Global.UserName = userDomain[1];
        } else {
            Global.UserName = userDomain[0];
        }
        Global.Password = getSetting.Password;
        Global.ReciveTimerInterval = getSetting.Recivetimerinterval;
        // The active server address is copied from the default, which the domain branch above may
        // just have replaced; the stored Serverbaseaddress field is not read here.
        Global.ServerBaseAddress = Global.ServerBaseAddressDefault;
        Global.HaveLicense = getSetting.Havelicense;
        Global.ScreenSaverTime = getSetting.Screensavertime;
        Global.Zoom = getSetting.Zoom;
        return getSetting;
    }
    /**
     * Updates the global zoom, persists it only when a settings row exists, and rewrites every
     * form HTML file with the new viewport scale.
     */
    public void SaveZoomToAppsetting(int zoom) {
        Global.Zoom = zoom;
        Appsetting getSetting = GetAppSettingData();
        if (getSetting != null) {
            getSetting.Zoom = zoom;
            SetAppSettingData(getSetting);
        }
        SetHtmlFilesZoom(zoom);
    }

    /**
     * Starts the screen for the given type. A FormType with no case here leaves intent null, and
     * addFlags then throws NullPointerException.
     */
    public void ActivityShow(FormType type, Context context) {
        Intent intent = null;
        switch (type) {
            case Login:
                intent = new Intent(context, LoginActivity.class);
                break;
            case ScreenSaver:
                intent = new Intent(context, ScreenSaverActivity.class);
                break;
            case FormList:
                intent = new Intent(context, FormListActivity.class);
                break;
            case Entry:
                // Marks the entry form as shown before starting it; GetCurrentUserForms reads this
                // flag to hold back the new-version prompt during entry.
                Global.FormEntryIsShow = true;
                intent = new Intent(context, EntryActivity.class);
                break;
            case Setting:
                intent = new Intent(context, SettingActivity.class);
                break;
            case Win:
                intent = new Intent(context, WinnerActivity.class);
                break;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
    //endregion
    //region Share
    public void ShowEntryPage(Long formId) {
        Boolean formFound = false;
        for (FormViewModel x : Global.ActiveUserFormList) {
            if (x.FormId.equals(formId))
                formFound = true;
        }
        if (Global.HaveLicense) {
            if (formFound) {
                Global.CurrentFormId = formId;
                ActivityShow(FormType.Entry,formListActivity);
            } else
                ShowMessage(loginActivity,"فرم", "دسترسی به فرم امکان پذیر نیست");
        } else {
            // Resets the toggle so the refresh timer's next tick repeats the no-license toast.
            showLicenseMessage = 0;
            ShowMessage(loginActivity,"مجوز", "عدم وجود مجوز، امکان پاسخ گویی وجود ندارد");
        }

    }
    /**
     * After the screen saver is dismissed, a user with exactly one usable form goes straight back
     * into that form's entry screen; otherwise the form list is shown.
     */
    public void ShowActivityAfterScreenSaverIntrupt() {
        if (Global.ActiveUserFormList.size() == 1) {
            try {
                if (entryActivity != null)
                    entryActivity.finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                Long oneEntryFormId = Global.ActiveUserFormList.get(0).FormId;
                ShowEntryPage(oneEntryFormId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else
            ActivityShow(FormType.FormList, loginActivity);
    }
    /**
     * Starts the form list before removing the entry task, and needs entryActivity to be set.
     */
    public void BackToFormList() {
        ActivityShow(FormType.FormList,loginActivity);
        entryActivity.finishAndRemoveTask();
    }
    /**
     * Authenticates online, falling back to the local user table. showMessage true is the
     * interactive login: it copies the user into Global, saves credentials to settings, builds the
     * form list and starts the timers. showMessage false is the background recheck, which only
     * refreshes the token and the stored user. Returns Global.UserStatus, which is left at its
     * last value if an exception is caught.
     */
    public UserStatus CheckUser(String username, String password, Boolean showMessage) {
        Global.UserStatus = UserStatus.NotValid;
        // The background recheck treats the user as valid locally unless the server confirms more,
        // so a temporary outage does not lock the user out.
        if (!showMessage)
            Global.UserStatus = UserStatus.ValidInDataBase;
        String[] userDomain=username.toLowerCase().split("/");
        // login name without the "domain/" prefix
        String loginName;
        if (userDomain.length>1)
        {loginName=userDomain[1];
            // A domain prefix also points both the active and default server address at that
            // domain before authenticating.
            Global.ServerBaseAddress=Global.ServerBaseAddressDefault="https://"+userDomain[0]+".forms.example";
        }
        else
            loginName=userDomain[0];

        try {
            String jToken = UserAPI.UserAutentication(loginName, password);
            User user = null;
            // A non-empty reply is taken as the server being reachable; the access_token from the
            // JSON becomes the bearer token that GetUserInfo and later API calls use.
            if (jToken != "") {
                Global.IsOnline = true;
                JSONObject jobj = new JSONObject(jToken);
                String tokenInStr = jobj.getString("access_token");
                Global.BearerToken = tokenInStr;
                user = UserAPI.GetUserInfo();
                if (user != null) {
                    // The stored user keeps the username as typed, domain prefix included, so a
                    // later offline lookup with the same text finds it.
                    user.Username = username;
                    user.Password = password;
                    UserService.AddOrUpdateUser(user);
                    Global.UserStatus = UserStatus.ValidInServer;
                    if (showMessage)
                        ShowMessage(loginActivity,"ورود Online", "ارتباط با سرور برقرار است");
                }
                else {
                    // Authentication answered but user info did not, so the local copy of this
                    // user is removed and can no longer log in offline.
                    UserService.DeleteUser(username, password);
                }
            }
            if (showMessage) {
                // IsOnline is only ever set to true in this method, so this offline lookup depends
                // on its value having been cleared elsewhere.
                if (!Global.IsOnline) {
                    user = UserService.GetUser(username.toLowerCase(), password);
                    if (user != null) {
                        Global.UserStatus = UserStatus.ValidInDataBase;
                        ShowMessage(loginActivity,"ورود Offline", "ارتباط با سرور برقرار نیست\n فعالیت کاربر به صورت Offline است");
                    }
                }
                if (user != null) {
                    Global.UserId = user.Userid;
                    Global.UserName = loginName;
                    Global.Password = user.Password;
                    Global.FirstName = user.Firstname;
                    Global.LastName = user.Lastname;
                    Appsetting appsetting = GetAppSettingData();
                    if (appsetting == null) {
                        appsetting = new Appsetting();
                        appsetting.Kioskmode = Global.KioskMode;
                        // Credentials are saved lowercased, which is the form LoadAppSettingData
                        // splits on startup.
                        appsetting.Username = username.toLowerCase();
                        appsetting.Password = user.Password;
                        appsetting.Recivetimerinterval = Global.ReciveTimerIntervalDefault;
                        appsetting.Screensavertime = Global.ScreenSaverTime;
                        appsetting.Serverbaseaddress = Global.ServerBaseAddressDefault;
                        appsetting.Zoom = Global.Zoom;
                        SetAppSettingData(appsetting);
                    } else {
                        appsetting.Username = username.toLowerCase();
                        appsetting.Password = user.Password;
                        SetAppSettingData(appsetting);
                    }
                }
                if (user == null) {
                    if (Global.IsOnline)
                        ShowMessage(loginActivity,"ورود", "نام کاربری و یا رمز عبور اشتباه است");
                    else
                        ShowMessage(loginActivity,"ورود", "ارتباط با سرور برقرار نیست \n کاربر در بانک اطلاعات Offline اعتبار ندارد");
                    // Login failed: the message says wrong credentials when online and no offline
                    // record otherwise, and the timers are not started.
                    return Global.UserStatus;
                }
                // Builds the usable form list before the timers start, so the first sync cycle can
                // match answers to active forms.
                Global.Controller().GetUserFormVM();
                EnableTimers();
            }
        } catch (Throwable t) {
            Log.e("Error",t.getMessage());
        }

        return Global.UserStatus;
    }
    /**
     * Clears the saved credentials; a settings row must already exist, since a null one throws
     * here.
     */
    public void ResetUserNamePassword() {
        Appsetting setting = GetAppSettingData();
        setting.Username = "";
        setting.Password = "";
        SetAppSettingData(setting);
    }
    /**
     * One full download cycle from the server: tour groups, forms and user-form links, license
     * state, app version, device settings, then HTML, image and tour-location files. Any exception
     * is logged and the rest of the cycle is skipped; the result is true in every case.
     */
    public boolean GetCurrentUserForms() {
        try {
            Boolean needToDownloadForm = false;

            DeviceDTO deviceDTO = FormAPI.GetCurrentUserForms();
            //Tour Group
            List<Object> listTourGroupStore = new ArrayList<>();
            List<Tourgroup> listTourGroupServer = deviceDTO.tourgroups;
            // A null group list leaves local tour groups untouched; otherwise groups missing from
            // the server list are deleted together with their locations.
            if (listTourGroupServer != null) {
                for (Tourgroup item : listTourGroupServer) {
                    Boolean isAddedGroup = TourService.AddOrUpdateTourGroup(item);
                    // When the service reports true for a group, its old locations are dropped so
                    // DownloadAllTourLocations refetches them.
                    if (isAddedGroup)
                        TourLocationService.DeleteAllTourLocation(item.Tourgroupid);
                    listTourGroupStore.add(item.Tourgroupid);
                }
                List<Tourgroup> localTourGroups = TourService.GetAllTourGroup();
                for (Tourgroup item : localTourGroups) {
                    if (!listTourGroupStore.contains(item.Tourgroupid)) {
                        TourService.DeleteTourGroup(item.Tourgroupid);
                        TourLocationService.DeleteAllTourLocation(item.Tourgroupid);
                    }
                }
            }

            //Forms
            List<Form> FormList = deviceDTO.Forms;
            if (FormList != null) {
                for (Form item : FormList) {
                    // create UserForm
                    Userform inputdata_UserForm = new Userform();
                    inputdata_UserForm.Formid = item.Formid;
                    inputdata_UserForm.Userid = Global.UserId;
                    inputdata_UserForm.Sendcount = 0;
                    inputdata_UserForm.Entrycount = 0;
                    Boolean addedUserForm = UserFormService.AddUserFormIfNotExist(inputdata_UserForm);
                    // create Form
                    Boolean addedForm = FormService.AddOrUpdateForm(item);
                    // For a form the service reports as added or changed, stored answers are reset
                    // to status None for another send attempt, and the form's file records are
                    // replaced by one undownloaded HTML record named after the form id, e.g. form
                    // 42 gets "42".
                    if (addedForm) {
                        AnswerService.UpdateAllStatusFormId(EntryValidationStatus.None, item.Formid);
                        FormFileService.DeleteAllFormFile(item.Formid);
                        Formfile formfile = new Formfile();
                        formfile.Formid = item.Formid;
                        formfile.Filename = Long.toString(item.Formid);
                        formfile.Filetype = FileType.HTMLForm.getValue();
                        formfile.Downloaded = false;
                        FormFileService.AddFormFile(formfile);
                    }
                }
            }

            // Remove UserForm
            List<Userform> userForms = UserFormService.GetUserForms(Global.UserId);
            // Links to forms no longer on the server are removed; a null server list skips this so
            // a failed fetch does not drop every form.
            if (userForms != null && FormList != null) {
                for (Userform item : userForms) {
                    Boolean formOnServerListExist = false;
                    for (Form x : FormList) {
                        if (x.Formid.equals(item.Formid))
                            formOnServerListExist = true;
                    }
                    if (!formOnServerListExist) {
                        UserFormService.DeleteUserForm(item.getId());
                        needToDownloadForm = true;
                    }
                }
            }

            Global.Controller().GetUserFormVM();


            Global.FormListMustBeUpdate = true;
            RefreshFormListUI(formListActivity);

            Appsetting appsetting = GetAppSettingData();
            LicenseStatus status = deviceDTO.LicenseStatus;
            LicenseStatus HaveLicense = LicenseStatus.AddNewLicesnse;
            // Every status other than DontHaveLicense counts as licensed; the setting is saved
            // only when the stored flag changes, and a null stored flag counts as unlicensed.
            if (deviceDTO.LicenseStatus != LicenseStatus.DontHaveLicense) {
                Global.HaveLicense = true;
                if (appsetting.Havelicense == null || !appsetting.Havelicense) {
                    appsetting.Havelicense = true;
                    SetAppSettingData(appsetting);
                }
            } else if (deviceDTO.LicenseStatus == LicenseStatus.DontHaveLicense) {
                Global.HaveLicense = false;
                if (appsetting.Havelicense != null && appsetting.Havelicense) {
                    appsetting.Havelicense = false;
                    SetAppSettingData(appsetting);
                }
            }
            Global.NewAppVersion = deviceDTO.AppVersion;
            Global.ServerFilesSize = deviceDTO.ServerFilesSize;
            // The version check is skipped while an entry form is open; it needs formListActivity,
            // and if that is null the exception ends the cycle through the outer catch.
            if (!Global.FormEntryIsShow) {
                formListActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (Global.AppVersion.compareTo(Global.NewAppVersion) != 0) {
                            if (!Global.KioskMode) {
                                // Outside kiosk mode a download starts once, then the counter
                                // holds off retries: ticks 1 and 2 leave DownloadingApp set, tick
                                // 3 clears it, so the download can restart on the fourth cycle
                                // that still sees a different version.
                                if (!Global.DownloadingApp) {
                                    Global.DownloadingApp = true;
                                    Global.Controller().formListActivity.DownloadNewApp(Global.NewAppVersion);
                                }
                                Global.DownloadCounter++;
                                if (Global.DownloadCounter > 2) {
                                    Global.DownloadCounter = 0;
                                    Global.DownloadingApp = false;
                                }
                            }
                            if (Global.KioskMode)
                                Toast.makeText(loginActivity, "لطفا نسخه جدید را از سایت forms.example نصب کنید", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }
            //updateSetting
            if (appsetting.Lastupdate == null || appsetting.Lastupdate.compareTo(deviceDTO.SettingLastUpdate) < 0) {
                DeviceSettingDTO settingDTO = DeviceAPI.GetDeviceSetting();
                if (settingDTO != null) {
                    appsetting.Lastupdate = settingDTO.LastUpdate;
                    // Rounded up to even so the screen-saver counter, which steps by 2, hits it
                    // exactly: 7 becomes 8, 8 stays 8.
                    appsetting.Screensavertime = settingDTO.KioskScreenSaverTime % 2 == 0 ? settingDTO.KioskScreenSaverTime : settingDTO.KioskScreenSaverTime + 1;
                    // Server communication times are in minutes and converted to milliseconds,
                    // e.g. 5 becomes 300000.
                    if (Global.KioskMode)
                        appsetting.Recivetimerinterval = settingDTO.KioskServerComunicationTime * 60 * 1000;
                    else
                        appsetting.Recivetimerinterval = settingDTO.TabletServerComunicationTime * 60 * 1000;

                    if (Global.KioskMode)
                    {
                        // In kiosk mode the local screen-saver image is hashed and compared with
                        // the server's MD5; a missing file or a different hash triggers a download
                        // and sets ScreenSaverChanged.
                        if (new File(Global.ScreenSaverImageAddress()).exists()) {
                            File f = new File(Global.ScreenSaverImageAddress());
                            int size = (int) f.length();
                            byte[] bytes = new byte[size];
                            try {
                                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                                 buf.read(bytes, 0, bytes.length);

                                String md5 = Utils.fileByte_MD5Builder(bytes);

                                buf.close();
                                if (!md5.equals(settingDTO.ScreenSaverMD5)) {
                                    FormAPI.GetSpecialFile("ScreenSaver.gif");
                                    Global.ScreenSaverChanged=true;
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else
                        {
                            FormAPI.GetSpecialFile("ScreenSaver.gif");
                            Global.ScreenSaverChanged=true;
                        }

                        // Same hash check and download for the winner message image, setting
                        // WinnerMessageChanged.
                        if (new File(Global.WinnerMessageImageAddress()).exists()) {
                            File f = new File(Global.WinnerMessageImageAddress());
                            int size = (int) f.length();
                            byte[] bytes = new byte[size];
                            try {
                                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                                buf.read(bytes, 0, bytes.length);

                                String md5 = Utils.fileByte_MD5Builder(bytes);

                                buf.close();
                                if (!md5.equals(settingDTO.WinnerMessageMD5)) {
                                    FormAPI.GetSpecialFile("WinnerMessage.gif");
                                    Global.WinnerMessageChanged=true;
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else
                        {
                            FormAPI.GetSpecialFile("WinnerMessage.gif");
                            Global.WinnerMessageChanged=true;
                        }
                    }


                    // Saves the new settings, then reloads them so Global's interval, screen-saver
                    // time and zoom take the new values.
                    SetAppSettingData(appsetting);
                    Global.Controller().LoadAppSettingData();
                }
            }

            //Downlode data
            if (Global.HaveLicense) {
                // File downloads are held back while a new app version is downloading.
                if (!Global.DownloadingApp) {
                    DownloadAllHtmlForms();
                    DownloadAllTourLocations();
                }
            } else {
                showLicenseMessage = 0;
                ShowMessage(loginActivity,"مجوز", "عدم وجود مجوز");
            }
        } catch (Exception ex) {
            Log.e("Error",ex.getMessage());
        }
        return true;
    }

    public List<Tourlocation> GetTourlLocations() {
        return TourLocationService.GetAllTourLocationByUser(Global.UserName);
    }

    /**
     * Fetches locations for each group the service lists as not activated and copies the group's
     * form id, form name and group id onto each. A group is marked downloaded only when its fetch
     * returns a list, so a failed fetch is retried next cycle.
     */
    public boolean DownloadAllTourLocations() {
        List<Tourgroup> tourgroups = TourService.GetAllNotActivedTourGroup();
        if (tourgroups != null) {
            for (Tourgroup item : tourgroups) {
                List<Tourlocation> tourlocations = TourAPI.TourLocations(item.Tourgroupid);
                if (tourlocations != null) {
                    for (Tourlocation x : tourlocations) {
                        x.Formid = item.Formid;
                        x.Formname = item.Formname;
                        x.Tourgroupid = item.Tourgroupid;
                        TourLocationService.AddTourLocation(x);
                    }
                    item.Downloaded = true;
                    TourService.UpdateTourGroup(item);
                    refreshLocationListUI(formListActivity);
                }
            } 
        }
        return true;
    }

    /**
     * For each of the user's forms, fetches its HTML file records; GetFormHtmlFile returns the
     * image names the page references, or null on failure, which leaves the record undownloaded
     * for the next cycle. Each returned image is added as an undownloaded image record, then
     * DownloadAllFormFiles tries the form's files.
     */
    public boolean DownloadAllHtmlForms() {
        List<Userform> userforms = UserFormService.GetUserForms(Global.UserId);
        if (userforms != null) {
            for (Userform userform : userforms) {
                List<Formfile> formFiles = FormFileService.GetAllHtmlFormFile(userform.Formid);
                if (formFiles != null) {
                    for (Formfile item : formFiles) {

                        List<String> htmlImageObjectList = FormAPI.GetFormHtmlFile(item.Filename);
                        if (htmlImageObjectList != null) {
                            item.Downloaded = true;
                            FormFileService.UpdateFormFile(item);
                            for (String img : htmlImageObjectList) {
                                Formfile obj = new Formfile();
                                obj.Filename = img;
                                obj.Filetype = FileType.Image.getValue();
                                obj.Downloaded = false;
                                obj.Formid = item.Formid;
                                FormFileService.AddFormFile(obj);
                            }
                        }
                    }
                    //Download image files
                    DownloadAllFormFiles(userform.Formid);
                }
            }
        }
        return true;
    }
    /**
     * Tries every file record the service returns for the form and marks each one that downloads,
     * then checks whether any form now has all its files.
     */
    public boolean DownloadAllFormFiles(Long formId) {
        List<Formfile> formFileList = FormFileService.GetAllFormFile(formId);
        if (formFileList != null) {
            for (Formfile item : formFileList) {
                if (FormAPI.GetFormFile(item.Filename)) {
                    item.Downloaded = true;
                    FormFileService.UpdateFormFile(item);
                }
            }
        }
        CheckFormFilesForActivationForm();
        return true;
    }

    /**
     * Rewrites the viewport scale in each form's HTML file. Zoom 0 picks a level from the display
     * size (Small 1, Noraml 2, Large 3, Xlarge 4); levels 1 to 5 set both initial and maximum
     * scale to 0.7, 1.0, 1.3, 1.9 or 2.3, and level 6 sets initial 1.3 with maximum 3.0.
     */
    public void SetHtmlFilesZoom(int zoom) {
        List<Userform> userforms = UserFormService.GetUserForms(Global.UserId);
        if (userforms != null) {
            for (Userform userform : userforms) {
                File file = new File(Global.HTMLFilePath(), userform.Formid + ".html");
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;
                    // Lines are rejoined with '\n', so the rewritten file ends with a newline
                    // whatever its original line endings.
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                    String result = text.toString();
                    int selectedZoom = zoom;
                    if (selectedZoom == 0) {
                        if (Global.DisplayLayoutSize == LayoutSize.Small)
                            selectedZoom = 1;
                        else if (Global.DisplayLayoutSize == LayoutSize.Noraml)
                            selectedZoom = 2;
                        else if (Global.DisplayLayoutSize == LayoutSize.Large)
                            selectedZoom = 3;
                        else if (Global.DisplayLayoutSize == LayoutSize.Xlarge)
                            selectedZoom = 4;
                    }

                    // Only the exact tokens listed are replaced; e.g. at level 4,
                    // "initial-scale=1.0, maximum-scale=1.0" becomes "initial-scale=1.9,
                    // maximum-scale=1.9". Any other value, or a level outside 1 to 6, leaves the
                    // text as it was, but the file is still written back.
                    if (selectedZoom == 1) {
                        result = result.replace("initial-scale=1.0", "initial-scale=0.7");
                        result = result.replace("maximum-scale=1.0", "maximum-scale=0.7");

                        result = result.replace("initial-scale=1.3", "initial-scale=0.7");
                        result = result.replace("maximum-scale=1.3", "maximum-scale=0.7");

                        result = result.replace("initial-scale=1.9", "initial-scale=0.7");
                        result = result.replace("maximum-scale=1.9", "maximum-scale=0.7");

                        result = result.replace("initial-scale=2.3", "initial-scale=0.7");
                        result = result.replace("maximum-scale=2.3", "maximum-scale=0.7");

                        result = result.replace("maximum-scale=3.0", "maximum-scale=0.7");
                    } else if (selectedZoom == 2) {

                        result = result.replace("initial-scale=0.7", "initial-scale=1.0");
                        result = result.replace("maximum-scale=0.7", "maximum-scale=1.0");

                        result = result.replace("initial-scale=1.3", "initial-scale=1.0");
                        result = result.replace("maximum-scale=1.3", "maximum-scale=1.0");

                        result = result.replace("initial-scale=1.9", "initial-scale=1.0");
                        result = result.replace("maximum-scale=1.9", "maximum-scale=1.0");

                        result = result.replace("initial-scale=2.3", "initial-scale=1.0");
                        result = result.replace("maximum-scale=2.3", "maximum-scale=1.0");

                        result = result.replace("maximum-scale=3.0", "maximum-scale=1.0");
                    } else if (selectedZoom == 3) {
                        result = result.replace("initial-scale=0.7", "initial-scale=1.3");
                        result = result.replace("maximum-scale=0.7", "maximum-scale=1.3");

                        result = result.replace("initial-scale=1.0", "initial-scale=1.3");
                        result = result.replace("maximum-scale=1.0", "maximum-scale=1.3");

                        result = result.replace("initial-scale=1.9", "initial-scale=1.3");
                        result = result.replace("maximum-scale=1.9", "maximum-scale=1.3");

                        result = result.replace("initial-scale=2.3", "initial-scale=1.3");
                        result = result.replace("maximum-scale=2.3", "maximum-scale=1.3");

                        result = result.replace("maximum-scale=3.0", "maximum-scale=1.3");
                    } else if (selectedZoom == 4) {
                        result = result.replace("initial-scale=0.7", "initial-scale=1.9");
                        result = result.replace("maximum-scale=0.7", "maximum-scale=1.9");

                        result = result.replace("initial-scale=1.0", "initial-scale=1.9");
                        result = result.replace("maximum-scale=1.0", "maximum-scale=1.9");

                        result = result.replace("initial-scale=1.3", "initial-scale=1.9");
                        result = result.replace("maximum-scale=1.3", "maximum-scale=1.9");

                        result = result.replace("initial-scale=2.3", "initial-scale=1.9");
                        result = result.replace("maximum-scale=2.3", "maximum-scale=1.9");

                        result = result.replace("maximum-scale=3.0", "maximum-scale=1.9");
                    } else if (selectedZoom == 5) {
                        result = result.replace("initial-scale=0.7", "initial-scale=2.3");
                        result = result.replace("maximum-scale=0.7", "maximum-scale=2.3");

                        result = result.replace("initial-scale=1.0", "initial-scale=2.3");
                        result = result.replace("maximum-scale=1.0", "maximum-scale=2.3");

                        result = result.replace("initial-scale=1.3", "initial-scale=2.3");
                        result = result.replace("maximum-scale=1.3", "maximum-scale=2.3");

                        result = result.replace("initial-scale=1.9", "initial-scale=2.3");
                        result = result.replace("maximum-scale=1.9", "maximum-scale=2.3");

                        result = result.replace("maximum-scale=3.0", "maximum-scale=2.3");
                    } else if (selectedZoom == 6) {
                        result = result.replace("initial-scale=0.7", "initial-scale=1.3");
                        result = result.replace("maximum-scale=0.7", "maximum-scale=3.0");

                        result = result.replace("initial-scale=1.0", "initial-scale=1.3");
                        result = result.replace("maximum-scale=1.0", "maximum-scale=3.0");

                        result = result.replace("initial-scale=1.3", "initial-scale=1.3");
                        result = result.replace("maximum-scale=1.3", "maximum-scale=3.0");

                        result = result.replace("initial-scale=1.9", "initial-scale=1.3");
                        result = result.replace("maximum-scale=1.9", "maximum-scale=3.0");

                        result = result.replace("initial-scale=2.3", "initial-scale=1.3");
                        result = result.replace("maximum-scale=2.3", "maximum-scale=3.0");
                    }
                    // A read or write failure, e.g. a form whose HTML file is not on disk yet, is
                    // ignored and the loop moves to the next form.
                    Files.write(result, file, Charset.forName("UTF-8"));
                } catch (IOException e) {

                }
            }
        }

    }


    /**
     * Marks each not-yet-activated form whose files the service reports as all downloaded; only
     * then does GetUserFormVM include it, so the form list is rebuilt and refreshed when at least
     * one changed.
     */
    public void CheckFormFilesForActivationForm() {
        Boolean formListMustUpdate = false;
        List<Form> formList = FormService.GetAllNotActivedForm();
        if (formList != null) {
            for (Form item : formList) {
                if (FormFileService.CheckDownloadingFiles(item.Formid)) {
                    item.Downloadedallfile = true;
                    FormService.UpdateForm(item);
                    formListMustUpdate = true;
                }
            }
        }
        if (formListMustUpdate){
            Global.Controller().GetUserFormVM();
            Global.FormListMustBeUpdate=true;
            RefreshFormListUI(formListActivity);}
    }

    //endregion
    //region Anwswer_mehtod
    public boolean SaveAnswerToDB(String answerJson, String answerFingrerPrint, String answerId) {
        if (answerJson != null) {
            Long duringtime = 0l;

            try
            {  duringtime=System.currentTimeMillis() - Global.StartEntryTime;}catch(Throwable t)
            {
                duringtime=0l;
            }

            Answer obj = new Answer();
            obj.AnswerId = answerId;
            obj.Answercontent = answerJson;
            obj.Formid = Global.CurrentFormId;
            obj.Userid = Global.UserId;
            obj.Date = new Date();
            obj.Status = EntryValidationStatus.None.getValue();
            obj.Uniqueid = answerFingrerPrint;
            obj.Otherinfo = "";
            obj.Durationtime = duringtime;
            obj.Latitudeloc = Global.LocationLAT;
            obj.Longitudeloc = Global.LocationLNG;
            Userform item = UserFormService.GetUserForm(obj.Formid, obj.Userid);
            if (item != null) {
                AnswerService.AddAnswer(obj);
                item.Entrycount++;
                UserFormService.UpdateUserForm(item);
                Global.Controller().GetUserFormVM();
                Global.FormEntryCounterMustBeUpdate=true;
                RefreshFormListUI(formListActivity);
            }
        }
        return true; }
    /**
     * Counts answers matching the status; what allAnswer selects is decided by the answer service.
     */
    public int GetAnswerSize(EntryValidationStatus status, boolean allAnswer) {
        List<Answer> list=AnswerService.GetAnswers(status, allAnswer);
        return list.size(); }
    /**
     * Sends every answer with status None. With none pending, each form's send count is set equal
     * to its entry count so the list shows everything as sent.
     */
    public boolean SendAnswersToServer() {
        List<Answer> answerList = AnswerService.GetAnswers(EntryValidationStatus.None, true);
        if (answerList.size()==0) {
            List<Userform> currentForm = UserFormService.GetUserForms(Global.UserId);
            for (Userform item : currentForm) {
                if (item.Entrycount != item.Sendcount) {
                    item.Sendcount = item.Entrycount;
                    UserFormService.UpdateUserForm(item);
                }
            }
        }

        // The labeled continue moves to the next answer after a send, so only answers whose form
        // is not in the active list reach the FormDeleted update below, which keeps them out of
        // later None queries.
        loop:
        for (Answer answer : answerList) {
            for (FormViewModel inUsersForms : Global.ActiveUserFormList) {
                if (inUsersForms.FormId.equals(answer.Formid)) {
                    SendThisAnswerToServer(answer);
                    continue loop;
                }
            }
            answer.Status = EntryValidationStatus.FormDeleted.getValue();
            AnswerService.UpdateAnswer(answer);
        }
        return true;
    }
    /**
     * Posts one stored answer when online. The content is parsed as a flat string map and sender,
     * location, timing and version fields are added. An answer the server accepts, or reports as a
     * duplicate, counts as delivered: the send count goes up and the local answer is deleted. Any
     * other status is stored and keeps the answer out of later sends until it is reset to None.
     */
    public boolean SendThisAnswerToServer(Answer answer) {
        if (answer.Answercontent == null)
            return true;
        Boolean sendCounterNeedToChange = false;
        if (Global.IsOnline) {
            Gson gson = new Gson();
            Map<String, String> answerMap = gson.fromJson(answer.Answercontent, new TypeToken<HashMap<String, String>>() {}.getType());
            String pattern = "yyyy-MM-dd'T'HH:mm:ss";
            // Dates are written in UTC without a zone suffix, e.g. 2:30 pm UTC becomes
            // "...T14:30:00".
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            answerMap.put("AnswerDate", dateFormat.format(answer.Date));
            answerMap.put("AnswerUniqueId", answer.Uniqueid);
            answerMap.put("AnswerId", answer.AnswerId != null ? answer.AnswerId : "0");
            answerMap.put("AnswerUserId", answer.Userid);
            answerMap.put("AnswerOtherInfo", answer.Otherinfo);
            answerMap.put("AnswerLongitudeLoc", Double.toString(answer.Longitudeloc));
            answerMap.put("AnswerLatitudeLoc", Double.toString(answer.Latitudeloc));
            answerMap.put("DurationTimeLong", Long.toString(answer.Durationtime));
            answerMap.put("AndroidVersion", Global.AndroidVersion);
            answerMap.put("AppVersion", Global.AppVersion);


            try {
                // Durationtime is in milliseconds: 3725000 gives 3725 s, so seconds 5, minutes 62
                // % 60 = 2, hours 1, written "01:02:05"; hours wrap at 24.
                long totalSecond = answer.Durationtime;
                long seconds = (totalSecond / 1000) % 60;
                long minutes = (totalSecond / (1000 * 60)) % 60;
                long hours = (totalSecond / (1000 * 60 * 60)) % 24;

                String strTemp = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                answerMap.put("DurationTime", strTemp);
            } catch (Exception e) {
                answerMap.put("DurationTime", "00:00:00");
            }

            Userform userform = UserFormService.GetUserForm(answer.Formid, answer.Userid);
            // Without a user-form link for this answer's form and user nothing is sent and the
            // answer stays as it is.
            if (userform != null) {
                EntryValidationStatus status = FormAPI.SendAnswersToServer(answerMap);
                if (status == EntryValidationStatus.None || status == EntryValidationStatus.FormDuplicateAnswer) {
                    userform.Sendcount++;
                    UserFormService.UpdateUserForm(userform);
                    AnswerService.DeleteAnswer(answer.getId());
                    sendCounterNeedToChange = true;
                } else {
                    AnswerService.UpdateStatus(answer.getId(), status);
                }
                if (sendCounterNeedToChange) {
                    Global.Controller().GetUserFormVM();
                    Global.FormSendCounterMustBeUpdate=true;
                    RefreshFormListUI(formListActivity);
                }
            }
        }
        return true;}
    //endregion
    //region AnswerFile
    public void AddNewAnswerFile(Answerfile object){
        // Files saved during an entry wait in this list until SaveAnswerFilesListToDB persists
        // them or ClearAnswerFile drops them.
        Global.AnswerFilesList.add(object);
    }
    public void ClearAnswerFile(){
        Global.AnswerFilesList.clear();
    }

    /**
     * Persists every queued answer file so the upload job can find it, then empties the queue.
     */
    public void SaveAnswerFilesListToDB() {
        for (Answerfile x : Global.AnswerFilesList) {
            AnswerFileService.AddAnswerFile(x);
        }
        ClearAnswerFile();
    }
    /**
     * Publishes the pending count in Global.FileForSend on every run, then uploads each file. A
     * successful upload deletes both the database record and the local file; a failed one stays
     * for the next run.
     */
    public void SendAllAnswerFilesToServer() {
        List<Answerfile> files = AnswerFileService.GetAllFormFile();
        Global.FileForSend = files.size();
        if (Global.FileForSend > 0 && !SendingAnswerFileIsBusy) {
            SendingAnswerFileIsBusy = true;
            for (Answerfile file : files) {
                Boolean result = FormAPI.SendAnswerFileToServer(file);
                if (result) {
                    AnswerFileService.DeleteAnswerFile((int) file.getId().longValue());
                    File temp = new File(file.Filename);
                    temp.delete();
                }
            }
            SendingAnswerFileIsBusy = false;
        }
    }
    //endregion
    // region ViewMethod
    public List<FormViewModel> GetUserFormVM() {
        List<Userform> userformList = UserFormService.GetUserForms(Global.UserId);
        List<FormViewModel> formList = new ArrayList<>();
        for (Userform item : userformList) {
            Form FormItem = FormService.GetForm(item.Formid);
            if (FormItem != null && FormItem.Downloadedallfile) {
                FormViewModel resultItem = new FormViewModel();
                resultItem.FormId = FormItem.Formid;
                resultItem.EntryCount = item.Entrycount;
                resultItem.FormName = FormItem.Formname;
                resultItem.SendCount = item.Sendcount;
                resultItem.ThanksMessage = FormItem.Thankmessage;
                resultItem.DisableGpsSignal=FormItem.DisableGpsSignal;
                resultItem.Version=FormItem.Version;
                resultItem.Quotaversion=FormItem.Quotaversion;
                formList.add(resultItem);
            }
        }
        Global.ActiveUserFormList = formList;
        return formList;
    }
    //endregion
    public void ShowActionBar( ) throws IOException, InterruptedException {
        if(Global.KioskMode){
            loginActivity.getPackageManager().clearPackagePreferredActivities("ca.sydano.epollver4.android");
            Global.HideActionbarStatusInKioskMode=true;
            ApplicationExit();
        }
    }
    /**
     * Only clears the kiosk flag, and only in kiosk mode.
     */
    public void HideActionBar( ) throws IOException, InterruptedException {
        if(Global.KioskMode){
            Global.HideActionbarStatusInKioskMode=false;
        }
    }

    public void RemoveAllAppData()
    {
    }

    /**
     * Runs on the Timer thread and posts its work to the form-list UI thread; if formListActivity
     * is null the exception is logged and the tick is skipped.
     */
    private class RefreshTimerTask extends TimerTask {
        public void run() {
            try {
                formListActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateOfflineOnlineStatus();
                        CheckScreenSaverTimerCounter();
                        // With no license the toast appears on ticks where the toggle is 0, so
                        // with a 5 s period it repeats about every 10 seconds.
                        if (!Global.HaveLicense && showLicenseMessage == 0)
                            ShowMessage(formListActivity,"عدم وجود مجوز", "عدم وجود مجوز");
                        showLicenseMessage++;
                        showLicenseMessage = showLicenseMessage > 1 ? 0 : showLicenseMessage;
                    }
                });
            } catch (Exception ex) {
                Log.e("Error",ex.getMessage());
            }
        }
    }
}
