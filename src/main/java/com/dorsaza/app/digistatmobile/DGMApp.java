/*
 * An Application class that sets up process-wide services at startup and records caught
 * exceptions. onCreate creates the Logger2 singleton once, with the device serial when it can be
 * read. It then applies the saved language, installs CrashReportHandler as the default
 * uncaught-exception handler, starts analytics when the ANALYTICS preferences enable it, and may
 * request telephony identifiers. The service field is the shared link to DGMService:
 * storeException uses it to find the current user and to schedule a reconnect after it saves a row
 * to CrashDatabase. Static helpers choose the home activity and the title from the standalone
 * setting and apply a locale to resources.
 */
package com.dorsaza.app.digistatmobile;

import app.dialog.ContextHolderBase;

import app.quareria.service.NoOpRunnable;

import app.quareria.service.SerialNumberCallback;

import app.quareria.service.SerialHolder;

import app.archive.Logger2;

import app.util2.PermissionUtils;

import app.ui.util2.FileUtils;

import app.ui.util2.DateUtils2;

import app.error.SyncExceptionStore;

import app.prefs.AppPreferences;

import app.device.DeviceUtils;

import app.util3.AppUtils;

import settings.QuareriaSettings;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ralvenex.myco.telephony.TelephonyIdentifiers;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.exception.CrashDatabase;
import com.dorsaza.commonlib.exception.CrashReportHandler;

import java.util.Locale;

public class DGMApp extends Application {
    /**
     * Assigned outside this class and null until then; storeException checks it before each use.
     */
    public DGMService service = null;

    /**
     * Standalone mode opens MainActivity; every other mode opens ThirdPageSwipeable.
     */
    public static Class<?> getHomeActivityClass(Context objContext) {

        return QuareriaSettings.getInstance(objContext).isStandalone() ? MainActivity.class : ThirdPageSwipeable.class;
    }

    public static String getAppTitle(Context objContext) {

        return    QuareriaSettings.getInstance(objContext).isStandalone() ? objContext.getString(R.string.app_title) : objContext.getString(R.string.servermodeTitle);
    }




    /**
     * Reads the language from the resources of the system package named android; on any exception
     * it logs an error and returns an empty string.
     */
    public static String getSystemLanguage(Context objContext) {
        PackageManager pm = objContext.getPackageManager();

        try {
            Resources resources = pm.getResourcesForApplication("android");
            return resources.getConfiguration().locale.getLanguage(); // language code
        } catch (Exception e) {

            Logger2.error("DGMApp", "cannot get system locale");
            return "";
        }
    }



    /**
     * Builds a Locale and pushes it into both this context's resources and the system resources.
     * From Nougat on, hyphens become underscores and the first two parts become language and
     * country: "de-CH" becomes "de_CH" and then Locale("de","CH"), "pt_BR_x" uses only pt and BR,
     * and "it" gives Locale("it"). Before Nougat the whole string is used as the language. A null
     * or empty tag, or any exception, falls back to getSystemLanguage.
     */
    public static void applyLocale(Context objContext, String locale) {

        Configuration configuration = new Configuration();

        Locale userLocale;
        try {

            if (!TextUtils.isEmpty(locale)) {

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {


                    String inputLocale = locale.replace("-", "_");

                    String[] locales = inputLocale.split("_");

                    if (locales.length > 1) {

                        userLocale = new Locale(locales[0], locales[1]);
                    } else {

                        userLocale = new Locale(inputLocale);
                    }
                } else
                    userLocale = new Locale(locale);
            } else {

                userLocale = new Locale(getSystemLanguage(objContext));

            }
        } catch (Exception locEx) {
            userLocale = new Locale(getSystemLanguage(objContext));
        }

        configuration.locale = userLocale;

        objContext.getResources().updateConfiguration(configuration, null);

        Resources.getSystem().updateConfiguration(configuration, null);
    }


    /**
     * Writes one row for e to the exceptions table, then calls scheduleReconnect on the service
     * with 5000. The row is skipped, with a warning, when the SyncExceptionStore context is gone,
     * but the reconnect still happens whenever service is non-null.
     */
    public final void storeException(Exception e) {

        final String errorMessage = e.getMessage();
        Logger2.debug("DGMApp", "onException: e={" + errorMessage + "} service ref={" + (service == null ? "null" : service.getClass().getSimpleName()) + "}");

        String currentUser = "";

        ContextHolderBase objContext = SyncExceptionStore.getInstance(getBaseContext());
        // The service is read once into a local for the user lookup; the reconnect block at the
        // end reads the field again.
        final DGMService objServiceInstance = service;
        if(objContext.isContextGone()) {

            Logger2.warn("b", "recordAppCrash: context is null!");
        } else {

            Logger2.info("b", "recordAppCrash: context=" + (objContext.isContextGone() ? "null" : objContext.getContext().getClass().getSimpleName()) + ", service=" + (objServiceInstance == null ? "null" : objServiceInstance.getClass().getSimpleName()));

            String deviceOs = String.format(Locale.getDefault(), "%s (sdk: %d)", android.os.Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
            if(objServiceInstance != null) {

                // currentUser stays empty when there is no service or no User module. It becomes
                // the session userId when a user is logged in, and "anonymous" otherwise.
                UserModule userModule = (UserModule) objServiceInstance.moduleRegistry.getModule("User");

                if (userModule != null ) {

                    currentUser = userModule.isLoggedIn() ? userModule.session.userId :  "anonymous";
                }
                else
                    Logger2.warn("b", "recordAppCrash: WARN: cannot find user module");

            }
            else
                Logger2.warn("b", "recordAppCrash: WARN: objServiceInstance is null! Could not get user info");



            CrashDatabase crashDatabase = CrashDatabase.getInstance(objContext.getContext());


            String stackTrace = Log.getStackTraceString(e);

            String deviceId = QuareriaSettings.getInstance(objContext.getContext()).deviceId;

            Context context = objContext.getContext();
            String appVersionName = "";
            try {
                // A failing package lookup is printed and leaves the version name empty; the row
                // is still written.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersionName = pInfo.versionName;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            final String appVersionCode = String.valueOf(FileUtils.getVersionCode(objContext.getContext()));

            Logger2.verbose("b", "storeException: user_id=" + currentUser + ", device_id=" + deviceId + ", app_versionname=" + appVersionName + ", app_versioncode=" + appVersionCode + ", os_version=" + deviceOs + ", is_server_sync=false");

            // keep the stored stack trace within 10240 characters
            if (stackTrace != null && stackTrace.length() > 10240) {
                Logger2.warn("b", "createContentValues: WARN: stacktrace exceeds max len! string will be trunked");
                // A 15000-character trace, for example, keeps characters 0 to 10239, and its tail
                // is dropped.
                stackTrace = stackTrace.substring(0, 10240);
            }

            ContentValues values = new ContentValues();
            values.put("user_id", currentUser);
            values.put("date_insert", DateUtils2.nowTimestamp());
            values.put("stacktrace", stackTrace);
            values.put("date_lastchange", 0);
            // This 0 matches the is_server_sync=false written to the log above.
            values.put("is_server_sync", 0);
            values.put("device_id", deviceId);
            values.put("app_version_name", appVersionName);
            values.put("app_version", appVersionCode);
            values.put("device_os_version", deviceOs);

            try {
                // The returned id is kept in crashDatabase.rowId; if the insert throws, the
                // exception is only printed and the crash goes unrecorded.
                crashDatabase.rowId = crashDatabase.database.insert("exceptions", null, values);
                Logger2.verbose("b", String.format(Locale.getDefault(), "storeException: inserted row id #%d", crashDatabase.rowId));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        if(service != null) {
            Logger2.verbose("DGMApp", "onException: scheduling service reconnect");
            service.scheduleReconnect(5000);
        }
        else
            Logger2.warn("DGMApp", "onException: DEBUG: service instance is null");
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Logger setup runs only while Logger2.instance is null, so an existing logger and its
        // serial number are kept.
        if(Logger2.instance == null) {
            Logger2.instance = new Logger2();
            Logger2.appVersion = String.valueOf(FileUtils.getVersionCode(this));


            String deviceId = "";


            // From Oreo on, the serial comes from Build.getSerial and only when permission is
            // granted; otherwise, or on any exception, it stays empty. Older releases read
            // Build.SERIAL directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if (PermissionUtils.checkSerialPermission(this) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        deviceId = Build.getSerial();
                    } catch (Exception phoneEx) {
                        deviceId = "";
                    }
                }
            } else {

                deviceId = Build.SERIAL;
            }

            Logger2.serialNumber = deviceId;
            Logger2.instance.init(Logger2.instance, this, "DIGISTATMOBILE");
        }

        Logger2.verbose("DGMApp", "onCreate: debuggable: " + FileUtils.isDebuggable(this) + ", debugger connected: " + Debug.isDebuggerConnected() + ", USB debug enabled: " + (Settings.Global.getInt(this.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1));

        // The stored device language is applied to the application context; an empty value falls
        // back to the system language inside applyLocale.
        applyLocale(getApplicationContext(), AppPreferences.getInstance(getApplicationContext()).getDeviceLanguage());

        // Setup handler for uncaught exceptions.
        CrashReportHandler crashReportHandler = new CrashReportHandler(this);
        // The handler's context is logged while app is null, and app is then set to this before
        // the handler is installed.
        crashReportHandler.app = null;
        Logger2.verbose("a", String.format("Constructor [%s]", crashReportHandler.getContext()));
        crashReportHandler.app = this;
        if (crashReportHandler.isContextGone())
            Logger2.warn("a", "WARN: context is null");
        // The previous default handler is stored on the new handler before being replaced, so it
        // stays reachable from there.
        crashReportHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashReportHandler);



        try {

            // Analytics starts only when ANALYTICS_ENABLED is true, and it defaults to false; any
            // failure is logged without stopping onCreate.
            SharedPreferences analtyRefs = this.getSharedPreferences("ANALYTICS",0);
            boolean analyticsEnabled =    analtyRefs.getBoolean("ANALYTICS_ENABLED",false);
            if(analyticsEnabled)
                AppUtils.initAnalyticsRecorder(this);

        }
        catch (Exception ex) {

            Logger2.error("DGMApp","Cannot initialize analytics: " + ex.getMessage());
        }

        startServiceAndCheckSerialNumber();




    }

    /**
     * Clears SerialHolder.serialNumber first. Then, only on devices that pass the DeviceUtils
     * family check, run Q or newer and have READ_PHONE_STATE granted, it requests the telephony
     * identifiers through getAll with a callback wrapping a NoOpRunnable. Without the permission
     * it returns early and requests nothing.
     */
    private void startServiceAndCheckSerialNumber() {

        final SerialNumberCallback callback = new SerialNumberCallback(new NoOpRunnable());

        SerialHolder.serialNumber = "";
        if (DeviceUtils.isMycoFamily()) {


            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {


                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                TelephonyIdentifiers.getAll(this, callback);



            }
        }


    }

    @Override
    public final void onTerminate() {

        // Android calls onTerminate only in emulated process environments, so this log line is not
        // a dependable shutdown hook.
        super.onTerminate();
        Logger2.debug("DGMApp", "onTerminate");
    }

}
