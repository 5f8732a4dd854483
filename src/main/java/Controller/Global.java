/*
 * Holds the app's process-wide state in static fields: the signed-in user and token, screen size,
 * loaded form and answer lists, cached drawables, and runtime settings seeded from the *Default
 * constants. Static helpers build local file paths from applicationStartPath and web addresses
 * from ServerBaseAddress. Both are read at call time, so SetApplicationStartPath must run before
 * any path helper, and a change to ServerBaseAddress or KioskMode affects every later URL. A
 * single Controller is created on first request and then reused.
 */
package Controller;

import Model.DB.Answerfile;
import Model.Enum.LayoutSize;
import Model.Enum.UserStatus;
import Model.View.FormViewModel;
import Model.View.UserLocationViewModel;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class Global {
    //static properties
        public static String FirstName;
        public static String LastName;
        public static String UserId;
        public static String UserName;
        public static String Password;
        public static String BearerToken;
        public static int ScreenWidth;
        public static int ScreenHeight;
        public static List<FormViewModel> ActiveUserFormList;
        /**
         * Starts as an empty list so callers can add at once, while ActiveUserFormList and
         * UserLocationList stay null until something assigns them.
         */
        public static List<Answerfile> AnswerFilesList = new ArrayList<>();
        public static int FileForSend=0;
        public static int TaskId;
        public static Long CurrentFormId;
        public static List<UserLocationViewModel> UserLocationList;
        public static UserLocationViewModel CurrentUserFormByLocation;
        public static Boolean IsOnline;
        public static Boolean WinnerIsShow=false;
        public static long WinnerCode=0;
        public static long WinnerCodeTMP=0;
        public static double LocationLAT;
        public static double LocationLNG;
        public static String DeviceId;
        public static String IPAddress;
        /**
         * Stays empty until SetApplicationStartPath is called, so an early HTMLFilePath() would
         * return the root-relative "/ePollForms/".
         */
        public static String applicationStartPath="";
        public static UserStatus UserStatus;
        public static int FormListTabLastState = 1;
        public static boolean FormEntryIsShow = false;
        public static Long StartEntryTime ;
        public static Boolean FormSendCounterMustBeUpdate;
        public static Boolean FormEntryCounterMustBeUpdate;
        public static Boolean FormListMustBeUpdate;

        //Application Config
        public static int ReciveTimerIntervalDefault=60000;
        public static String ServerBaseAddressDefault="https://server.example";
        public static Boolean HaveLicenseDefault=false;
        public static int ScreenSaverTimeDefault = 6;
    //Cache Properties
            public static boolean ScreenSaverChanged=true;
            public static BitmapDrawable ScreenSaverCache=null;
            public static boolean WinnerMessageChanged=true;
            public static BitmapDrawable WinnerMessageCache=null;
    //App Properties
            public static LayoutSize DisplayLayoutSize=LayoutSize.Large;
            public static Boolean FirstRun = true;
            public static Boolean KioskMode = true;
            public static Boolean DissableGPS = true;
            public static Boolean AutoLogin = true;
            public static Boolean HideActionbarStatusInKioskMode = true;
            public static Boolean HideFormListActionbar = true;
            /**
             * These take their first values from the Default constants, which keep those values
             * even after the runtime fields are overwritten.
             */
            public static Boolean HaveLicense = HaveLicenseDefault;
            public static int ReciveTimerInterval = ReciveTimerIntervalDefault; //ms
            public static String ServerBaseAddress = ServerBaseAddressDefault;
            public static int ScreenSaverTime = ScreenSaverTimeDefault;
            public static Typeface FontRobotoLight;
            public static Typeface FontYekanBold;
            public static int Zoom = 0;
            public static String AppVersion="";
            public static String NewAppVersion="";
            public static String AndroidVersion="";
            /**
             * Joined by AppDBAddress() to the start path with a "/" between them.
             */
            public static String AppDBName="AndroidDB.db";
            public static Boolean ServerFilesSize=true;
            public static boolean DownloadingApp=false;
            public static int DownloadCounter=0;

    //Static Path
        public static String HTMLFilePath(){
            return ApplicationStartPath()+"/ePollForms/";
        }
        public static String MapHTMLFilePath(){
            return ApplicationStartPath()+"/Map/";
        }
        public static String ApplicationStartPath(){
            return applicationStartPath;
        }
        /**
         * Must be called before any path helper; none of them check for an empty or null path.
         */
        public static void SetApplicationStartPath(String path) {
            applicationStartPath =path;
        }
        public static String ImageFilePath(){
            return  ApplicationStartPath()+"/ePollForms/Image/";
        }

    public static String AnswerImageFilePath(){
        return  ApplicationStartPath()+"/ePollForms/AnswerImage/";
    }
        /**
         * A relative form of the last segment of ImageFilePath(), with no start path in front.
         */
        public static String ImageFilePathWithOutBase(){
            return  "Image/";
        }

    public static String AppDBAddress(){
        return  applicationStartPath()+"/"+AppDBName;
    }
        public static String applicationStartPath(){
            return applicationStartPath;
        }

    //Static Address
        public static String ServerBaseAddress(){
            return ServerBaseAddress;
        }
        /**
         * For a base B this gives B/api/v1, and every /UserForm and /User endpoint below is
         * appended to it.
         */
        public static String WebApiServiceBaseAddress(){
            return ServerBaseAddress()+"/api/v1";
        }
        public static String WebApiGetCurrentUserAddress(){
            return WebApiServiceBaseAddress()+"/User/GetCurrentUser";
        }
        public static String WebApiGetDeviceSetting(){
            return WebApiServiceBaseAddress()+"/UserForm/GetDeviceSetting";
        }
        /**
         * KioskMode true selects GetCurrentUserForms and false selects GetTabletCurrentUserForms.
         * Because KioskMode is a Boolean, setting it to null makes this throw.
         */
        public static String WebApiGetCurrentUserFormAddress(){
        if (KioskMode)
            return WebApiServiceBaseAddress() + "/UserForm/GetCurrentUserForms";
        else
            return WebApiServiceBaseAddress() + "/UserForm/GetTabletCurrentUserForms";
        }
        public static String WebApiGetTourLocations(){
            return WebApiServiceBaseAddress()+"/UserForm/GetTourLocations";
        }
        /**
         * Unlike the /api/v1 endpoints, the Answer and Form addresses hang directly off the server
         * base and end with a slash.
         */
        public static String WebApiEntryAddress(){
            if (KioskMode)
                return ServerBaseAddress() + "/Answer/KioskAppEntry/";
            else
                return ServerBaseAddress() + "/Answer/TabletAppEntry/";
        }
        public static String WebApiGetFormHtmlFileAddress(){
            if (KioskMode)
                return ServerBaseAddress() + "/Answer/KioskAndroidAppGetForm/";
            else
                return ServerBaseAddress() + "/Answer/TabletAppGetForm/";
        }
        public static String WebApiGetFormFilesAddress(){
            return  WebApiServiceBaseAddress()+"/UserForm/GetFileAsync/";
        }
        public static String WebApiGetSpecialFilesAddress(){
            return  WebApiServiceBaseAddress()+"/UserForm/GetSpecialFileAsync/";
        }
        public static String WebApiGetUploadFilesAddress(){
            return  ServerBaseAddress()+"/Form/UploadAnswerFile/";
        }
        /**
         * Local folder that holds the three fixed image files named by the next helpers.
         */
        public static String WinnerScreenFolderAddress(){
            return  applicationStartPath()+"/UserForm";
        }
        public static String ScreenSaverImageAddress(){
            return  applicationStartPath()+"/UserForm/screensaver.gif";
        }
        public static String WinnerMessageImageAddress(){
            return  applicationStartPath()+"/UserForm/winnermessage.gif";
        }
        public static String FormListImageAddress(){
            return  applicationStartPath()+"/UserForm/FormList.png";
        }

    //Static Controller Instance
        private static Controller controller;
        /**
         * Creates the Controller on the first call and returns that same instance on every later
         * call.
         */
        public static Controller Controller(){
            return controller!=null?controller:(controller=new Controller());
        }

}
