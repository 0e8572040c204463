/*
 * Base home-screen activity that keeps its views in step with a bound background service. Service
 * lifecycle callbacks (bound, connecting, bootstrap, login, logout, disconnect) drive the loading
 * bar, the mute button, the domain header panel, the module list and NFC foreground dispatch.
 * Intent actions arriving through onNewIntent and onResume are parsed into fields: intentUri,
 * restartPending, notificationKey and nfcBadgeId. onServiceBound uses these fields and resets them
 * once the service is available. onServiceBound also handles exact-alarm and runtime-permission
 * requests and opens module activities from notification URIs. The static helpers choose which
 * login or home activity to start, and performInstallation checks a downloaded APK's size and MD5
 * before launching the package installer.
 */
package com.dorsaza.app.digistatmobile;

import app.clicks.DispatchRunnable;
import app.clicks.DispatchingCallback;
import app.clicks.MultiTypeHandler;

import app.backpress.DomainRequestRunnable;
import app.backpress.ExitOnClickListener;
import app.backpress.FocusOnShowListener;
import app.backpress.HideViewRunnable;
import app.backpress.LoginEditorActionListener;
import app.backpress.MediaProgressRunnable;
import app.backpress.MultiModeClickListener;
import app.backpress.SwitchClickListener;

import app.collections.ViewUtils;
import app.carousel.TaskRunnable;
import app.vitals.row.CallbackHandler;

import app.dialog.DialogManager;
import app.dialog.DialogType;

import app.error.ErrorInfo;
import app.error.ServerError;

import app.installer.InstallCallback;

import app.modules2.ModuleBase;
import app.modules2.ModuleListAdapter;

import app.util2.CancellableTask;
import app.util2.PermissionUtils;

import app.archive.Logger2;

import app.quareria.service.SerialHolder;
import app.quareria.service.SerialNumberCallback;

import app.analytics.events.AnalyticsEvent;
import app.analytics.recorder.EventRecorder;

import app.device.DeviceUtils;

import app.ui.util.UiPermissions;
import app.ui.util2.FileUtils;

import app.util3.AppUtils;

import app.prefs.AppPreferences;

import app.service.helper.ServiceBinder;
import app.service.helper.ServiceBindingHelper;

import core.DomainActions;
import core.BedInfo;
import core.DomainItem;
import core.DomainItemContainer;

import resource.ResourceInfo;

import settings.QuareriaSettings;

import socket.pool.ConnectionDesc;
import socket.pool.ConnectionManager;

import app.util.ToastUtils;

import nfc.NfcHelper;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvenex.myco.telephony.TelephonyIdentifiers;
import com.google.android.material.datepicker.PatientHeader;
import com.google.android.material.navigation.NavigationView;
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.installer.InstallerModule;
import com.dorsaza.app.digistatmobile.modules.systemstatus.SystemStatusModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.analytics.schema.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.PriorityQueue;

/**
 * UI references and flags shared across lifecycle callbacks. The intent-derived fields are written
 * when an intent arrives and cleared after onServiceBound has acted on them, so each intent is
 * handled once.
 */
@SuppressLint("Registered")
public class BaseMainActivity extends BaseActivity implements InstallCallback, DomainActions
{

    /**
     * Compared with the result of UiPermissions.checkPermissions in onRequestPermissionsResult to
     * choose between reading telephony identifiers and storing the phone number.
     */
    public static final int STATE_NONE = 0;

    /**
     * Rebuilt by refreshModules, which calls clear() without a null check. It starts null here, so
     * it must be assigned before refreshModules first runs.
     */
    public ArrayList modules = null;
    public View placeholderView = null;

    public ImageView indicatorImage = null;
    public View panelView = null;
    /**
     * showDomainContent and updateDomainViews read infoIcon from this panel without first checking
     * the panel itself for null.
     */
    public PatientHeader headerPanel = null;
    public RecyclerView recyclerView = null;
    public LinearLayoutManager layoutManager = null;
    public ModuleListAdapter navHelper = null;

    public boolean pendingLogin = false;
    /**
     * Records whether foreground dispatch is currently on. Disabling happens only while it is
     * true, and enableNfcForeground skips the call when it is already true.
     */
    public boolean nfcForegroundEnabled = false;
    public NfcHelper nfcHelper = null;
    /**
     * Filled in onResume from a discovered NFC tag. onServiceBound consumes it and sets it back to
     * empty; empty means no badge is waiting.
     */
    public String nfcBadgeId = "";

    /**
     * One-time latch for storeDevicePhoneNumber. It is set only after the Communication-module
     * condition has passed.
     */
    public boolean phoneNumberChecked = false;

    /**
     * Picks LoginActivity in standalone mode and LoginActivityAlt otherwise. Authentication mode 3
     * with a non-blank authUrl overrides both choices with NLoginActivity. FLAG_ACTIVITY_NEW_TASK
     * is added because ctx may be a non-Activity context.
     */
    public static void startLoginActivity(Context ctx)
    {
        Class<?> cls = QuareriaSettings.getInstance(ctx).isStandalone() ? LoginActivity.class : LoginActivityAlt.class;

        QuareriaSettings settings = QuareriaSettings.getInstance(ctx);
        if (settings.authenticationMode == 3)
        {
            String s = settings.authUrl;
            int stringLength = s.length();
            int c;
            // Manual blank test that walks the string by code point. Character.charCount advances
            // by 2 over surrogate pairs. For example, "  " has only whitespace and leaves cls
            // unchanged, while " x" reaches 'x' at offset 1 and switches to NLoginActivity.
            for (int offset = 0; offset < stringLength; offset += Character.charCount(c))
            {
                c = s.codePointAt(offset);
                if (!Character.isWhitespace(c))
                {
                    cls = NLoginActivity.class;
                    break;
                }
            }
        }

        Logger2.verbose("BaseMainActivity", "startLoginActivity: " + cls.getSimpleName());
        Intent i = new Intent(ctx, cls);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /**
     * The home activity class comes from DGMApp.getHomeActivityClass, the same source used by the
     * RESTART handling in onNewIntent.
     */
    public static void startMainActivity(Context ctx)
    {
        Class<?> cls = DGMApp.getHomeActivityClass(ctx);

        Logger2.verbose("BaseMainActivity", "startMainActivity: class=" + cls.getSimpleName());
        Intent i = new Intent(ctx, cls);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    public DialogManager whitelistDialog = null;

    /**
     * Set in onCreate and also used in onServiceBound as a once-only latch. requestAuthentication
     * is reached only while this is false, and that call sets it to true first.
     */
    public boolean exactAlarmAllowed = false;

    public Uri intentUri = null;

    /**
     * Set by the RESTART and AFTER_RESTART actions. onServiceBound cancels all alarm notifications
     * when it is set, then clears it.
     */
    public boolean restartPending = false;
    public boolean launchingModule = false;

    /**
     * Text that follows the DGM_NOTIFHELPER_EXTRA_INTENT_KEY marker in an intent action.
     * onServiceBound parses it as an integer notification id; empty means no notification to
     * remove.
     */
    public String notificationKey = "";

    public NavigationView navigationView = null;

    public int resumeCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Below API 33 (TIRAMISU), exact alarms need no user grant, so the flag starts true there.
        exactAlarmAllowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? am.canScheduleExactAlarms() : true;

        String serverUrl = QuareriaSettings.getInstance(getApplicationContext()).getServerAddress();
        // With no backend address, the settings password dialog opens straight away so the address
        // can be entered.
        if (serverUrl == null || serverUrl.isEmpty()) {
            Logger2.debug("BaseMainActivity", "onCreate: missing backend server address");
            showSettingsLoginDialog();
        }

        // Reapplies the stored device language to the application context before any views are
        // drawn.
        if (AppPreferences.getInstance(this.getApplicationContext()).isDeviceLanguageChanged()) {
            String sLang = AppPreferences.getInstance(this.getApplicationContext()).getDeviceLanguage();
            ((DGMApp) getApplication()).applyLocale(this.getApplicationContext(), sLang);
        }

        if (DeviceUtils.isNfcEnabled(getApplicationContext())) {
            // The helper exists only when NFC is on. Every NFC path in this class checks nfcHelper
            // for null first.
            nfcHelper = new NfcHelper(getApplicationContext());
        }
    }

    @Override
    public final void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Logger2.debug("BaseMainActivity", String.format("onNewIntent: %s", intent));
        // setIntent makes the next onResume see this intent through getIntent rather than the one
        // that first started the activity.
        setIntent(intent);
        if (getIntent() != null)
        {
            intentUri = getIntent().getData();

            final String strAction = intent.getAction();
            if (strAction != null) {
                Logger2.verbose("BaseMainActivity", "onNewIntent: strAction=" + strAction);
                // The restart finishes this instance and starts the home activity with
                // CLEAR_TOP|SINGLE_TOP and the AFTER_RESTART action. onResume in the new instance
                // sees AFTER_RESTART and sets restartPending.
                if (strAction.equalsIgnoreCase("RESTART"))
                {
                    restartPending = true;
                    Logger2.verbose("BaseMainActivity", "restartForConfigChange");
                    Intent mStartActivity = new Intent(getApplicationContext(), DGMApp.getHomeActivityClass(getApplicationContext()));
                    mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mStartActivity.setAction("AFTER_RESTART");
                    Logger2.verbose("BaseMainActivity", "restartForConfigChange: finish " + getClass().getSimpleName() + "...");
                    finish();
                    Logger2.verbose("BaseMainActivity", "restartForConfigChange: starting activity...");
                    startActivity(mStartActivity);
                }
                else if (strAction.contains("DGM_NOTIFHELPER_EXTRA_INTENT_KEY"))
                {
                    // Example: the action "xDGM_NOTIFHELPER_EXTRA_INTENT_KEY42" splits into
                    // ["x","42"], so the key becomes "42". If the marker ends the action, split
                    // drops the trailing empty piece, the length is 1 and the key is left
                    // unchanged.
                    String [] lstRet = strAction.split("DGM_NOTIFHELPER_EXTRA_INTENT_KEY");
                    if (lstRet!=null && lstRet.length > 1) notificationKey = lstRet[1];
                }
            }
        } else {
            intentUri = null;
            restartPending = false;
            notificationKey = "";
        }

        Logger2.debug("BaseMainActivity", "onNewIntent: completed");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.verbose("BaseMainActivity", "onResume");

        // Parses getIntent again on every resume, so a launch intent and an intent delivered
        // through onNewIntent are handled the same way.
        resumeCount = 0;
        if (getIntent() != null) {
            String action = getIntent().getAction();

            if (action != null && action.equalsIgnoreCase(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                if (nfcHelper != null) {
                    // Assumes the user module is already available. The badge id is extracted with
                    // that module's tech filter and is consumed later in onServiceBound.
                    UserModule userModule = serviceHelper.getUserModule();
                    nfcBadgeId = NfcHelper.parseBadgeId(getIntent(), userModule.badgeLoginTechFilter);
                }
            } else {
                // intentUri is refreshed only for intents that are not NFC tag intents, so a tag
                // intent never starts a module from its data.
                intentUri = getIntent().getData();

                if (action != null) {
                    Logger2.verbose("BaseMainActivity", "onResume: strAction=" + action);
                    if (action.equalsIgnoreCase("RESTART")) {
                        restartPending = true;
                    } else if (action.equalsIgnoreCase("AFTER_RESTART")) {
                        // AFTER_RESTART is the action set by the RESTART branch of onNewIntent.
                        // Flagging it here makes onServiceBound cancel leftover alarm
                        // notifications after the restart.
                        restartPending = true;
                    } else  if (action.contains("DGM_NOTIFHELPER_EXTRA_INTENT_KEY")) {
                        String [] lstRet = action.split("DGM_NOTIFHELPER_EXTRA_INTENT_KEY");
                        if (lstRet != null && lstRet.length > 1) notificationKey = lstRet[1];
                    }
                }
            }
        } else {
            restartPending = false;
            intentUri = null;
            notificationKey = "";
        }

        DGMService service = serviceHelper.service;
        // anonymousRequestStarted is the flag the logs name isBootstrapCompleted. If bootstrap
        // already finished before this resume, the progress bar and mute button are hidden here,
        // because onBootstrapCompleted will not fire again.
        if (service != null && service.anonymousRequestStarted) {
            hideMuteButton();
            hideLoadingProgressBar();
        }
    }

    public final void checkWhitelistedApp()
    {
        // rimuovo eventuale dialog precedente
        if (whitelistDialog != null) {
            // At most one whitelist dialog is kept: any earlier one is hidden and dropped before a
            // new check starts.
            Logger2.debug("BaseMainActivity", "Removing previousapp whitelisted dialog");
            whitelistDialog.hideDialog(DialogType.YES_NO);
            whitelistDialog = null;
        }
        // controllo se app whitelisted
        Logger2.debug("BaseMainActivity", "Checking app whitelisted");
        SystemStatusModule moduleSS = (SystemStatusModule) serviceHelper.service.moduleRegistry.getModule("SystemStatus");
        if (moduleSS != null)
        {
            // The SystemStatus work runs on a new background thread and nothing here waits for it.
            // When the SystemStatus module is not registered, the check is skipped.
            CallbackHandler callback = new CallbackHandler(8, this);
            Runnable okRunner = new DispatchRunnable(26, moduleSS, callback);
            Thread thread = new Thread(okRunner);
            thread.start();
        }
    }

    @Override
    public final void onServiceBound(ErrorInfo errorInfo)
    {
        // super is always given null, whatever errorInfo carries.
        super.onServiceBound(null);

        Logger2.verbose("BaseMainActivity", "onServiceBound");

        boolean showForEachAppStart = false;
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (!am.canScheduleExactAlarms())
            {
                showForEachAppStart = true;
            }
        }

        // On API 33+, when exact alarms are not allowed, this bind only opens the exact-alarm
        // settings screen. Activity registration, domain subscription, permission checks and
        // authentication are all skipped until a later bind.
        if (showForEachAppStart)
        {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    Intent intent = new Intent();
                    String packageName = getPackageName();
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    if (!alarmManager.canScheduleExactAlarms())
                    {
                        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    startActivity(intent);
                }
            }
            catch (Exception exc)
            {
                // Any failure to open the settings screen is logged and otherwise ignored.
                Logger2.error("h", "Cannot start alarm settings!");
            }
        }
        else
        {
            if (serviceHelper != null)
            {
                // Registers this activity on the service and subscribes it to domain updates.
                // onServiceUnbound undoes both steps.
                serviceHelper.service.mainActivity = this;

                serviceHelper.getDomainModule().subscribe(this);

                DGMService service = (DGMService) serviceHelper.service.alarmHandler.holder;

                // Get needed permissions
                String[] permissions = PermissionUtils.phonePermissions;
                String[] permissions2 = PermissionUtils.storagePermissions;
                String[] permissions3 = PermissionUtils.notificationPermissions;

                // Built in stages, each stage running only while all earlier ones passed. First
                // every location, camera and audio permission is checked. Then, on API 33+, the
                // first notification permission, or below API 33 every storage permission.
                // Finally, on isMycoFamily devices, the first phone permission. Below API 23 (M)
                // no runtime check runs and the flag stays true.
                boolean foundAllPermissions = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    for (String permission : PermissionUtils.locationCameraAudioPermissions)
                    {
                        if (PermissionUtils.hasPermission(service, permission))
                            continue;
                        foundAllPermissions = false;
                        break;
                    }
                    if (foundAllPermissions)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        {
                            if (!PermissionUtils.hasPermission(service, permissions3[0]))
                            {
                                foundAllPermissions = false;
                            }
                        }
                        else
                        {
                            for (String permission : permissions2)
                            {
                                if (PermissionUtils.hasPermission(service, permission))
                                    continue;
                                foundAllPermissions = false;
                                break;
                            }
                        }

                        if (foundAllPermissions)
                        {
                            if (DeviceUtils.isMycoFamily() && !PermissionUtils.hasPermission(service, permissions[0]))
                            {
                                foundAllPermissions = false;
                            }
                        }
                    }
                }

                if (!foundAllPermissions)
                {
                    // Check required permissions
                    CancellableTask task = serviceHelper.service.alarmHandler;

                    // File logging is turned off while WRITE_EXTERNAL_STORAGE is missing.
                    Logger2.getInstance(getBaseContext()).setStopLoggingIntoFile(!PermissionUtils.hasPermission((DGMService) task.holder, "android.permission.WRITE_EXTERNAL_STORAGE"));

                    // task.active acts as a one-shot. The first bind with missing permissions
                    // requests them and sets it. A later bind with permissions still missing skips
                    // the request and goes on to the whitelist check and authentication.
                    if (!task.active)
                    {
                        DGMService taskService = (DGMService) task.holder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            // Repeats the same rules as the check above but collects every missing
                            // permission instead of stopping at the first. An empty list leads to
                            // no request.
                            ArrayList<String> missing = new ArrayList<>();
                            for (String permission : PermissionUtils.locationCameraAudioPermissions)
                            {
                                if (!PermissionUtils.hasPermission(taskService, permission))
                                    missing.add(permission);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            {
                                if (!PermissionUtils.hasPermission(taskService, permissions3[0]))
                                    missing.add(permissions3[0]);
                            }
                            else
                            {
                                for (String permission : permissions2)
                                {
                                    if (!PermissionUtils.hasPermission(taskService, permission))
                                        missing.add(permission);
                                }
                            }
                            if (DeviceUtils.isMycoFamily() && !PermissionUtils.hasPermission(taskService, permissions[0]))
                                missing.add(permissions[0]);

                            if (missing.size() != 0)
                                UiPermissions.requestPermissions(this, missing.toArray(new String[missing.size()]));
                        }
                        task.active = true;
                    }
                    else
                    {
                        checkWhitelistedApp();

                        // requestAuthentication is called only once
                        if (!exactAlarmAllowed)
                        {
                            exactAlarmAllowed = true;

                            serviceHelper.service.requestAuthentication();
                        }
                    }
                } else {
                    checkWhitelistedApp();

                    // requestAuthentication is called only once
                    if (!exactAlarmAllowed)
                    {
                        exactAlarmAllowed = true;

                        serviceHelper.service.requestAuthentication();
                    }
                }
            }
            else
            {
                ViewUtils.logWarning("onServiceBound:: error: ", "", "BaseMainActivity");
            }
        }

        if (restartPending) {
            // After a restart, every alarm notification still shown is cancelled.
            serviceHelper.service.alarmNotifier.cancelAll();
        }

        restartPending=false;

        if (notificationKey != null && !notificationKey.isEmpty()) {
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Integer.valueOf throws NumberFormatException for a non-numeric key. A key of 1341
            // also empties the Communication module's sound queue before the service is told the
            // notification was cancelled.
            manager.cancel(Integer.valueOf(notificationKey));

            if (Integer.valueOf(notificationKey).intValue() == 1341) {
                CommunicationModule communicationModule = (CommunicationModule) serviceHelper.service.moduleRegistry.getModule("Communication");

                if (communicationModule != null) ((PriorityQueue) communicationModule.soundPlayer.helper).clear();
            }

            serviceHelper.service.alarmNotifier.dispatchNotificationCancel(Integer.valueOf(notificationKey));

            Logger2.info("BaseMainActivity", "onServiceBound: removed notification " + notificationKey);
        }
        notificationKey = "";

        // Before bootstrap, only the progress bar is shown. After bootstrap, this path does the
        // same UI work as onBootstrapCompleted: it enables NFC, updates the indicator and reads
        // the anonymized state.
        if (!serviceHelper.service.anonymousRequestStarted) {
            showLoadingProgressBar();
        }
        else {
            hideLoadingProgressBar();

            enableNfcForeground();
            updateIndicator();

            anonymized = serviceHelper.service.isAnonymized();
        }

        Logger2.debug("BaseMainActivity", "onServiceBound: isLocaleChanged=" + AppPreferences.getInstance(this.getApplicationContext()).isDeviceLanguageChanged());
        // After a language change, the locale is reapplied and every module restarted through
        // onStart. The language is then stored under both DeviceLanguage and oldDeviceLanguage.
        if (AppPreferences.getInstance(this.getApplicationContext()).isDeviceLanguageChanged()) {
                String sLang = AppPreferences.getInstance(this.getApplicationContext()).getDeviceLanguage();
                ((DGMApp) getApplication()).applyLocale(this.getApplicationContext(), sLang);

                for (ModuleBase module : (ArrayList<ModuleBase>) serviceHelper.service.moduleRegistry.modules)
                    module.onStart();

                AppPreferences prefs = AppPreferences.getInstance(this.getApplicationContext());
                Logger2.debug("b", "updateLocale");
                String language = prefs.getDeviceLanguage();
                prefs.putStringPref("DeviceLanguage", language);
                prefs.putStringPref("oldDeviceLanguage", language);
        }

        if (intentUri != null) {
            Logger2.debug("BaseMainActivity", String.format("onServiceBound: intentUri=%s", intentUri));
            // The "module" query parameter is looked up first as a registry id, then matched
            // against each module's title. Example: ...?module=X&command=Y starts the module's
            // activity with extras ModuleName=identifier and ModuleCommand="Y". Without a command,
            // the whole URI is passed as ModuleUri. An enabled module opened while logged out only
            // gets a toast.
            String mdlName = intentUri.getQueryParameter("module");

            ModuleBase module = serviceHelper.service.moduleRegistry.getModule(mdlName);
            for (ModuleBase m : (ArrayList<ModuleBase>) serviceHelper.service.moduleRegistry.modules)
                if (module == null && mdlName != null && mdlName.equals(m.title))
                    module = m;
            if (module != null) {
                module.onNotificationClicked();

                if (module.isEnabled() && !serviceHelper.getUserModule().isLoggedIn()) {
                    String msg = getString(R.string.cannot_start_now);
                    ToastUtils.showToast(this, msg);
                } else {
                    String cmdCode = intentUri.getQueryParameter("command");
                    if (cmdCode != null) {
                        Logger2.verbose("BaseMainActivity", String.format("startModuleActivityWithCommand: module=%s, command=%s", module, cmdCode));
                        Class<?> cls = module.getModuleClass();
                        if (cls != null) {
                            Intent intent = new Intent(this, cls);
                            intent.putExtra("ModuleName", module.identifier);
                            intent.putExtra("ModuleCommand", cmdCode);
                            startActivity(intent);

                            EventRecorder.recordEvent(new AnalyticsEvent(module.identifier).addTag(Tag.ORIGIN, "Notification"));
                        }
                    } else {
                        Uri data = intentUri;
                        Logger2.verbose("BaseMainActivity", String.format("startModuleActivityWithCommand: module=%s, uri=%s", module, data));
                        Class<?> cls = module.getModuleClass();
                        if (cls != null) {
                            Intent intent = new Intent(this, cls);
                            intent.putExtra("ModuleName", module.identifier);
                            intent.putExtra("ModuleUri", data);
                            startActivity(intent);

                            EventRecorder.recordEvent(new AnalyticsEvent(module.identifier).addTag(Tag.ORIGIN, "Notification"));
                        }
                    }
                }
            } else {
                Logger2.warn("BaseMainActivity", "onServiceBound: WARN: module is null! could not get module name from intent uri");
            }

            // Clears both the field and the intent's data so the same notification URI is not
            // handled again on the next bind.
            intentUri = null;
            getIntent().setData(null);
        }

        if ((serviceHelper == null || serviceHelper.service.isConnected()) && !systemUnreliable) {
            // Sends the pending domain item only while the service is connected and the system is
            // not flagged unreliable.
            serviceHelper.getDomainModule().flushPendingItem();
        }

        refreshUserInfo();
        refreshModules();
        updateDomainViews();

        // A badge read in onResume opens LoginActivityNFC with the id as the nfc_badge_id extra.
        // The id, intent data and action are then cleared so the same tag is not read again on the
        // next resume.
        if (nfcBadgeId != null && !nfcBadgeId.isEmpty()) {
            String id = nfcBadgeId;
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LoginActivityNFC.class);
            intent.putExtra("nfc_badge_id", id);
            startActivity(intent);
            nfcBadgeId = "";
            getIntent().setData(null);
            getIntent().setAction(null);
        }
    }

    @Override
    public final void onServiceBoundCheckConnection()
    {
        super.onServiceBoundCheckConnection();
        Logger2.verbose("BaseMainActivity", "onServiceBoundCheckConnection");
        // Connects only when the service is not connected. The server address is parsed into a
        // ConnectionDesc; a null result means no address is set.
        if (serviceHelper != null && !serviceHelper.service.isConnected())
        {
            ConnectionDesc desc = ConnectionDesc.parseUrl(QuareriaSettings.getInstance(getApplicationContext()).getServerAddress());
            // Without a server address there is nothing to connect to; onCreate asked for it.
            if (desc == null)
            {
                return;
            }
            ServiceBindingHelper helper = serviceHelper;
            String deviceId = QuareriaSettings.getInstance(getApplicationContext()).deviceId;
            Logger2.debug("o", "startServer: bound=" + helper.serviceBound);
            helper.savedName = deviceId;
            // The helper stores its own copy of the endpoint, and a second copy is passed to the
            // service below. The service's connection state therefore does not share an object
            // with the helper.
            helper.sessionParams = new ConnectionDesc(desc.host, desc.port, desc.type);
            if (!helper.serviceBound)
            {
                // Connecting requires a bound service, and an unbound one fails loudly here.
                throw new RuntimeException("Not bound to service!");
            }
            Locale.getDefault();
            Logger2.debug("o", "connectSocket: server=" + ConnectionDesc.describe(helper.sessionParams) + ", device=" + helper.savedName);
            ServiceBinder binder = helper.service.binder;
            String device = helper.savedName;
            ConnectionDesc current = helper.sessionParams;
            ConnectionDesc server = new ConnectionDesc(current.host, current.port, current.type);
            DGMService service = binder.service;
            ConnectionManager connection = service.connectionManager;
            // If the connection pool already reports connected, the request is dropped, so a
            // repeated bind does not open a second connection.
            if (connection != null && connection.isPoolConnected())
            {
                Logger2.warn("DGMService", "DGMServiceBinder::connect: WARN: already connected!");
                return;
            }
            service.deviceId = device;
            service.connectionState = server;
            service.connectToDASServer(server);
        }
    }

    @Override
    public final void onAutomaticLoginCompleted(ServerError serverError)
    {
        Logger2.verbose("BaseMainActivity", "onAutomaticLoginCompleted");
        super.onAutomaticLoginCompleted(serverError);
        // After a successful automatic login, badge login is no longer needed, so foreground
        // dispatch is turned off. enableNfcForeground turns it on only for logged-out users.
        if (serverError == null) {
            refreshUserInfo();

            if (nfcHelper != null && nfcForegroundEnabled) {
                NfcAdapter adapter = nfcHelper.adapter;

                if (adapter != null)
                    adapter.disableForegroundDispatch(this);

                nfcForegroundEnabled = false;
            }
        }
    }

    @Override
    public final void onAnonymizeStatusChange(boolean value)
    {
        super.onAnonymizeStatusChange(value);
        // Redraws the header only while the panel is visible, switching between the anonymized and
        // the full display of the pending item.
        if (panelView != null && panelView.getVisibility() == View.VISIBLE)
        {
            DomainModule module = serviceHelper.getDomainModule();
            DomainItem item = module.pendingItem;
            showDomainContent(item);
        }
    }

    @Override
    public void onBootstrapCompleted()
    {
        // Refreshes every view that depends on bootstrap state. onServiceBound does the same work
        // when it finds bootstrap already done.
        super.onBootstrapCompleted();

        refreshUserInfo();
        refreshModules();
        updateDomainViews();

        hideLoadingProgressBar();
        hideMuteButton();

        anonymized = serviceHelper.service.isAnonymized();

        enableNfcForeground();
        updateIndicator();
    }

    @Override
    public final void onBack()
    {
        // pass
    }

    @Override
    public void onConnecting()
    {
        // The already-connected case is only logged; the progress bar is shown anyway.
        if (serviceHelper.service.isConnected()) {
            Logger2.verbose("BaseMainActivity", "onConnecting: called on an already connected status!");
        }

        super.onConnecting();

        hideMuteButton();
        showLoadingProgressBar();
    }

    @Override
    public final void onConnected()
    {
        super.onConnected();

        hideMuteButton();
        hideLoadingProgressBar();
    }

    @Override
    public void onDisconnected(ErrorInfo errorInfo)
    {
        super.onDisconnected(errorInfo);

        Logger2.verbose("BaseMainActivity", "onDisconnected");

        refreshUserInfo();
        refreshModules();
        updateDomainViews();

        hideLoadingProgressBar();

        // When the service is not connected, the mute container is shown and its button is given a
        // fresh click listener on every disconnect.
        if (!serviceHelper.service.connected)
        {
            View view = findViewById(R.id.mute_alarms_container);

            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
                Button imgBtn = (Button) findViewById(R.id.muteBtn);
                imgBtn.setOnClickListener(new SwitchClickListener(0, this, view));
            }
            else
            {
                Logger2.debug("BaseMainActivity", "showMuteButton: WARN: muteAlarmsViewContainer view not found!");
            }
        }
    }

    @Override
    public final void onEnableAvailabilityChange(boolean value)
    {
        super.onEnableAvailabilityChange(value);
        updateIndicator();
    }

    @Override
    public final void onModuleBadgesUpdated()
    {
        refreshModules();
    }

    @Override
    public final void notifyResult(final boolean isLatest, final int version, final boolean newVersion, ServerError errorInfo)
    {
        Logger2.verbose("BaseMainActivity", "onAPKVersionCheck: " + "hasNewVersion=" + isLatest + ", statusChanged=" + newVersion + ", error=" + errorInfo);
        // Only the newVersion argument triggers a module refresh; the other values are just
        // logged.
        if (newVersion)
            refreshModules();
    }

    public final void startSettingsActivity()
    {
        // A MainActivity home uses SettingsActivity; any other home activity uses
        // SettingsActivityAlt.
        Class<?> cls = DGMApp.getHomeActivityClass(this) == MainActivity.class ? SettingsActivity.class : SettingsActivityAlt.class;
        Intent i = new Intent(this, cls);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public final void onLoginCompleted(ErrorInfo errorInfo)
    {
        Logger2.verbose("BaseMainActivity", "onLoginCompleted");
        super.onLoginCompleted(errorInfo);
        // Same NFC shutdown as in onAutomaticLoginCompleted, for a manual login.
        if (errorInfo == null) {
            refreshUserInfo();

            if (nfcHelper != null && nfcForegroundEnabled) {
                NfcAdapter adapter = nfcHelper.adapter;

                if (adapter != null)
                    adapter.disableForegroundDispatch(this);

                nfcForegroundEnabled = false;
            }
        }
    }

    @Override
    public final void onLogout(ErrorInfo errorInfo)
    {
        Logger2.verbose("BaseMainActivity", "onLogout");
        super.onLogout(errorInfo);
        // After a successful logout, foreground dispatch is allowed again so a badge can log the
        // next user in.
        if (errorInfo == null) {
            refreshUserInfo();

            enableNfcForeground();
        }
    }

    @Override
    public final void onServiceUnbound(ErrorInfo errorInfo)
    {
        super.onServiceUnbound(errorInfo);
        // Detaches only on a clean unbind. Any exception from the service or domain module is
        // logged and swallowed.
        if (errorInfo == null) {
            try {
                serviceHelper.service.mainActivity = null;
                serviceHelper.getDomainModule().unsubscribe(this);
            } catch (Exception e) {
                Logger2.warn("BaseMainActivity", "WARN: onServiceUnbound: " + e.getMessage());
            }
        }
    }

    public final void updateDomainViews()
    {
        // Before bootstrap, any pending item is sent and the panel hidden. After bootstrap, the
        // pending item is shown if there is one, otherwise the panel and info icon are hidden.
        if (serviceHelper.service.anonymousRequestStarted) {
            DomainModule module = serviceHelper.getDomainModule();
            if (module.hasPendingItem()) {
                showDomainContent(module.pendingItem);
            } else {
                ImageView image = this.headerPanel.infoIcon;
                if (image != null) {
                    image.setVisibility(View.GONE);
                }
                panelView.setVisibility(View.GONE);
            }
        }
        else
        {
            if (serviceHelper.getDomainModule() != null)
            {
                serviceHelper.getDomainModule().flushPendingItem();
            }

            ImageView image = this.headerPanel.infoIcon;
            if (image != null) {
                image.setVisibility(View.GONE);
            }
            panelView.setVisibility(View.GONE);
        }
    }

    public final void showDomainContent(DomainItem domainItem)
    {
        // Anonymized mode passes the raw item to showItem. Otherwise the item is wrapped in a
        // container and drawn with the inherited patientFormat.
        if (anonymized)
        {
            headerPanel.showItem(domainItem, anonymized);
        }
        else
        {
            DomainItemContainer container = new DomainItemContainer(domainItem);
            headerPanel.showPatient(this, patientFormat, container);
        }
        ImageView image = this.headerPanel.infoIcon;
        if (image != null) {
            image.setVisibility(View.VISIBLE);
        }
        panelView.setVisibility(View.VISIBLE);
    }

    public final void showAvailabilityChangeDialog()
    {
        Logger2.debug("BaseMainActivity", "createAvailabilityChangeDialog");

        // The message reflects the current availability and is shown in a confirm dialog whose
        // answer goes to the DispatchingCallback.
        int resourceId = serviceHelper.service.isDomainAvailable() ? R.string.lock_dialog_to_available : R.string.lock_dialog_to_unavailable;
        String message = getString(resourceId);

        connectionHelper.showConfirmDialog(message, new DispatchingCallback(7, this));
    }

    /**
     * Shows the device id under which the server knows this device, so staff can check the
     * assignment made for it.
     */
    public final void showDeviceAssignmentCheck()
    {
        Logger2.debug("BaseMainActivity", "showDeviceAssignmentCheck");
        String deviceId = QuareriaSettings.getInstance(getApplicationContext()).deviceId;
        // The device_id string is used as a format pattern with deviceId as its only argument.
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.device_id), deviceId))
                .setPositiveButton(getString(android.R.string.ok), null)
                .show();
    }

    public final void showSettingsLoginDialog()
    {
        Logger2.debug("BaseMainActivity", "createSettingsLoginDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The dialog cannot be dismissed by touch or the back key, so the password must be entered
        // or the cancel listener must run. The OK button and the keyboard action both go through
        // listeners that get the EditText.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.enter_password_dialog, null);

        final EditText editText = (EditText) view.findViewById(R.id.password);

        builder.setTitle(getString(R.string.password_requested));
        builder.setMessage(getString(R.string.first_time_login_message));
        builder.setView(view);
        builder.setPositiveButton(getString(android.R.string.ok), new MultiModeClickListener(1, this, editText));
        builder.setNegativeButton(getString(android.R.string.cancel), new ExitOnClickListener(this, 1));
        AlertDialog dialog = builder.create();

        // Si disabilita il touch al di fuori del rettangolo di dialog
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnShowListener(new FocusOnShowListener(editText));
        // Clearing these window flags and forcing the soft input visible makes the keyboard open
        // as soon as the dialog appears. FocusOnShowListener then focuses the field.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // The editor action listener is attached after show. Pressing the keyboard action runs the
        // same login check as the OK button.
        editText.setOnEditorActionListener(new LoginEditorActionListener(this, editText, dialog, 0));
    }

    public final void showConfigurationLoginDialog()
    {
        String txt = getString(R.string.config_msg_update_cat);
        // If the update message resource is empty, ConfigActivity opens directly with no password
        // prompt.
        if (ToastUtils.isEmpty(txt))
        {
            startActivity(new Intent(this, ConfigActivity.class));
        }
        else
        {
            Logger2.debug("BaseMainActivity", "createConfigurationLoginDialog");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.enter_password_dialog, null);

            final EditText editText = (EditText) view.findViewById(R.id.password);

            builder.setTitle(getString(R.string.request_public_admin_pwd));
            builder.setMessage(getString(R.string.first_time_admin_message));
            builder.setView(view);

            AlertDialog dialog = builder.create();
            builder.setPositiveButton(getString(android.R.string.ok), new MultiModeClickListener(0, this, editText));
            // The mode values given to MultiModeClickListener, ExitOnClickListener and
            // LoginEditorActionListener are the opposite of those in showSettingsLoginDialog,
            // which is how the shared listeners tell the two dialogs apart.
            builder.setNegativeButton(getString(android.R.string.cancel), new ExitOnClickListener(this, 0));
            dialog = builder.create();

            // Si disabilita il touch al di fuori del rettangolo di dialog
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            dialog.show();
            editText.setOnEditorActionListener(new LoginEditorActionListener(this, editText, dialog, 1));
        }
    }

    public final void removeUserBadge()
    {
        // A chain of guards, each ending in a toast. The confirm dialog appears only after
        // bootstrap, with a user module present, a logged-in user, badge login enabled, a
        // non-empty badge id and a non-empty session user id.
        if (!serviceHelper.service.anonymousRequestStarted)
        {
            ToastUtils.showToast(this, getString(2131952335));
            return;
        }
        UserModule userModule = serviceHelper.getUserModule();
        if (userModule == null)
        {
            ToastUtils.showToast(this, getString(2131952334));
            return;
        }
        if (!userModule.isLoggedIn())
        {
            ToastUtils.showToast(this, getString(R.string.cannot_start_now));
            return;
        }
        if (!userModule.badgeLoginEnabled)
        {
            ToastUtils.showToast(this, getString(2131952511));
            return;
        }
        String badgeId = userModule.badgeId;
        if (badgeId != null && !badgeId.isEmpty())
        {
            String userCode = userModule.session.userId;
            if (userCode != null && !userCode.isEmpty())
            {
                connectionHelper.showConfirmDialog(getString(2131952508), new MultiTypeHandler(7, this));
                return;
            }
            ToastUtils.showToast(this, getString(2131952510));
            return;
        }
        ToastUtils.showToast(this, getString(2131952509));
    }

    public final void hideMuteButton()
    {
        View view = findViewById(R.id.mute_alarms_container);
        // Hides only a visible container. The change goes through runOnUiThread, which runs it at
        // once on the UI thread and posts it from any other thread.
        if (view != null && view.getVisibility() == View.VISIBLE)
        {
            runOnUiThread(new HideViewRunnable(view, 0));
        }
        else
        {
            Logger2.debug("BaseMainActivity", "hideMuteButton: WARN: muteAlarmsViewContainer view not found or not visible!");
        }
    }

    public final void hideLoadingProgressBar()
    {
        Logger2.verbose("BaseMainActivity", "hideLoadingProgressBar");
        View view = findViewById(R.id.progress_bar);
        if (view != null)
        {
            // Hidden through runOnUiThread, like the mute container.
            runOnUiThread(new HideViewRunnable(view, 1));
        }
        else
        {
            Logger2.warn("BaseMainActivity", "hideLoadingProgressBar: WARN: View not found!");
        }
    }

    public final void showLoadingProgressBar()
    {
        Logger2.verbose("BaseMainActivity", "showLoadingProgressBar");
        View view = findViewById(R.id.progress_bar);
        if (view != null)
        {
            // The show is posted through runOnUiThread, like the hide, so service callbacks can
            // call it directly.
            runOnUiThread(new DispatchRunnable(6, this, view));
        }
        else
        {
            Logger2.warn("BaseMainActivity", "showLoadingProgressBar: WARN: View not found!");
        }
    }

    @Override
    public final void onPatientFormatChange()
    {
        super.onPatientFormatChange();
        DomainModule domainModule = this.serviceHelper.getDomainModule();
        // A format change redraws only a pending domain item, on the UI thread.
        if (domainModule != null && domainModule.hasPendingItem())
        {
            runOnUiThread(new DomainRequestRunnable(this, domainModule, 0));
        }
    }

    @Override
    public final void onNext()
    {
        DomainModule domainModule = this.serviceHelper.getDomainModule();
    }

    @Override
    public final void showItem(DomainItem domainItem)
    {
        // pass
    }

    @Override
    public final void updateItem(DomainItem domainItem)
    {
        // Not used here
    }

    public final void performInstallation(InstallerModule module)
    {
        Logger2.verbose("InstallerModule", "performInstallation: appname=DIGISTATMOBILE");
        Intent intent = null;
        // fileCheckOk stays true only if all of the following hold: the APK was downloaded, the
        // resource info has a non-empty size, the file exists, its length equals that size, and,
        // when an MD5 is recorded, the digest matches. Each failed step sets it to false.
        boolean fileCheckOk = true;

        boolean apkPathOk = module.isApkDownloaded();
        HashMap<String, Integer> appVersions = module.appVersions;

        if (apkPathOk)
        {
            // The resource info is keyed by the app's version number taken from appVersions and
            // loaded from the service's application context.
            ResourceInfo resourceInfo = new ResourceInfo(appVersions.get("DIGISTATMOBILE").toString());
            resourceInfo.loadFromFile(((DGMService) module.serviceHolder.holder).getApplicationContext());

            if (!resourceInfo.size.isEmpty())
            {
                final File installFile = new File(AppUtils.getApkPath(((DGMService) module.serviceHolder.holder).getApplicationContext(), resourceInfo.name, resourceInfo.version));

                if (installFile.exists())
                {
                    // Long.valueOf throws NumberFormatException if the recorded size is not
                    // numeric.
                    if (installFile.length() == Long.valueOf(resourceInfo.size))
                    {
                        // Verify file integrity (Only if resourceInfo contains md5)
                        if (resourceInfo.md5 != null && !resourceInfo.md5.isEmpty())
                        {
                            // Verify MD5
                            MessageDigest digest = null;
                            try
                            {
                                digest = MessageDigest.getInstance("MD5");
                            } catch (NoSuchAlgorithmException e)
                            {
                                Logger2.error("h", "Exception while getting digest");
                            }

                            InputStream is = null;
                            if (digest != null)
                            {
                                try
                                {
                                    is = new FileInputStream(installFile);
                                } catch (FileNotFoundException e)
                                {
                                    Logger2.error("h", "Exception while getting FileInputStream");
                                }
                            }

                            String md5 = null;

                            if (digest != null && is != null)
                            {
                                // The file is read in 8 KB chunks into the digest. A read of 0 or
                                // -1 ends the loop.
                                byte[] buffer = new byte[8192];
                                int read = 0;
                                try
                                {
                                    while ((read = is.read(buffer)) > 0)
                                    {
                                        digest.update(buffer, 0, read);
                                    }
                                    byte[] md5sum = digest.digest();
                                    BigInteger bigInt = new BigInteger(1, md5sum);
                                    // The hex form is left-padded to 32 characters. Example: a
                                    // digest whose first byte is 0x0a gives a 31-character hex
                                    // string starting with "a", and padding turns it into "0a...".
                                    // The comparison ignores case.
                                    md5 = String.format("%32s", bigInt.toString(16)).replace(' ', '0');
                                } catch (IOException e)
                                {
                                    throw new RuntimeException("Unable to process file for MD5", e);
                                } finally
                                {
                                    try
                                    {
                                        is.close();
                                    } catch (IOException e)
                                    {
                                        Logger2.error("h", "Exception on closing MD5 input stream");
                                    }
                                }
                            }

                            if (!md5.equalsIgnoreCase(resourceInfo.md5))
                            {
                                fileCheckOk = false;
                            }
                        }
                    }
                    else
                    {
                        fileCheckOk = false;
                    }
                }
                else
                {
                    fileCheckOk = false;
                }
            }
            else
            {
                fileCheckOk = false;
            }
        }
        else
        {
            fileCheckOk = false;
        }

        // Result codes: 0 means the installer was launched, 1 means it could not be launched, 2
        // means the file check failed. Only 1 and 2 show a toast.
        int ret = 2;
        if (fileCheckOk && apkPathOk) {
            // An install intent is built only for a pending update with a positive version.
            // Otherwise intent stays null and the result becomes 1.
            if (module.updatePending && appVersions.containsKey("DIGISTATMOBILE") && appVersions.get("DIGISTATMOBILE") > 0) {
                Context ctx = ((DGMService) module.serviceHolder.holder).getApplicationContext();
                String fname = AppUtils.getApkPath(((DGMService) module.serviceHolder.holder).getApplicationContext(), "DIGISTATMOBILE", appVersions.get("DIGISTATMOBILE").toString());

                Logger2.verbose("a", "getInstallAPKIntent: filepath=" + fname);
                File file = new File(fname);
                if (file.exists()) {
                    long sz = file.length();
                    Logger2.verbose("a", String.format("getInstallAPKIntent: DEBUG: file found. Size: %d Kb", sz / 1024));

                    intent = new Intent(Intent.ACTION_VIEW);
                    // When FileUtils.isApiLevelSupported reports API 24 (N), the APK is exposed
                    // through the app's FileProvider authority as a content Uri with a read grant.
                    // Otherwise the file is made world-readable and passed as a file Uri.
                    if (FileUtils.isApiLevelSupported(ctx, Build.VERSION_CODES.N)) {
                        Logger2.verbose("a", "getInstallAPKIntent: DEBUG: isTargetingVersionSupportedByDevice");
                        Uri apkUri = FileProvider.getUriForFile(ctx, "com.dorsaza.app.digistatmobile.provider.DGMFileProvider", file);
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    } else {
                        Logger2.verbose("a", "getInstallAPKIntent: DEBUG: setReadable=" + file.setReadable(true, false));
                        Uri apkUri = Uri.fromFile(file);
                        Logger2.verbose("a", String.format("getInstallAPKIntent: apkUri=%s", apkUri));
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                } else {
                    Logger2.warn("a", String.format("getInstallAPKIntent: WARN: file not exists! (%s)", file));
                }
            }

            Logger2.debug("InstallerModule", String.format("performInstallation: starting intent=%s", intent));
            if (intent != null) {
                try {
                    ((DGMService) module.serviceHolder.holder).getApplicationContext().startActivity(intent);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = 1;
                }
            } else {
                ret = 1;
            }
        }
        else
        {
            // A failed file check resets the installer module so the download can be retried, as
            // the toast below asks.
            module.reset();
            ret = 2;
        }

        Logger2.verbose("InstallerModule", String.format("performInstallation: ret=%d", ret));
        if (ret == 1) {
            ToastUtils.showToast(this, getString(R.string.app_install_impossible_message));
        }
        else if (ret == 2)
        {
            ToastUtils.showToast(this, getString(R.string.install_module_file_not_found_retry));
        }
    }

    /**
     * Tells the user that the device's logs are still being uploaded.
     */
    public final void showUploadInProgress()
    {
        showMessage(getString(R.string.device_upload_in_progress));
    }

    /**
     * Sends the device's logs to the server, where its errors are checked out.
     */
    public final void checkoutForErrors()
    {
        DGMService service = serviceHelper.service;
        // Does nothing when the service is not bound.
        if (service != null) {
            service.refresh();
        }
    }

    @Override
    public final void showMessage(String message)
    {
        // Posted to the UI thread so callers on any thread can show a message.
        runOnUiThread(new DispatchRunnable(7, this, message));
    }

    @Override
    public final void refresh()
    {
        // Restarts every registered module, in registry order.
        for (ModuleBase module : (ArrayList<ModuleBase>) serviceHelper.service.moduleRegistry.modules)
            module.onStart();
    }

    @Override
    public final void setBed(BedInfo bedInfo)
    {
        DomainModule domainModule = this.serviceHelper.getDomainModule();
        if (domainModule != null && domainModule.hasPendingItem()) {
            BedInfo bed = domainModule.pendingItem.bed;
            // Redraws only when the updated bed is the pending item's bed, compared by id.
            if (bed != null && bed.id.equals(bedInfo.id)) {
                runOnUiThread(new DomainRequestRunnable(this, domainModule, 2));
            }
        }
    }

    @Override
    public final void setTitle2(String title)
    {
        DomainModule domainModule = this.serviceHelper.getDomainModule();
        // Redraws only when the argument equals the pending item's patient id.
        if (domainModule != null && domainModule.hasPendingItem() && domainModule.pendingItem.patient.id.equals(title)) {
            runOnUiThread(new DomainRequestRunnable(this, domainModule, 1));
        }
    }

    @Override
    public final void setBusy(boolean busy)
    {
        Logger2.verbose("BaseMainActivity", "onAvailabilityUpdate: available=" + busy);
        // The availability update is applied on the UI thread.
        runOnUiThread(new MediaProgressRunnable(this, busy, 0));
    }

    @Override
    public final void clear2()
    {
        Logger2.verbose("BaseMainActivity", "updateUserUniteAssignmentsReceived");
    }

    public void refreshModules()
    {
        if (serviceHelper != null && serviceHelper.service != null)
        {
            Logger2.verbose("BaseMainActivity", "refreshModules: {" + getClass().getSimpleName() + "} isBootstrapCompleted=" + serviceHelper.service.anonymousRequestStarted);

            DomainModule domainModule = serviceHelper.getDomainModule();

            // Inclusion rules: a module without a command is always left out. A module with a
            // pending command is included, except that a DGMBaseDomainModule is left out when a
            // domain item is pending and the module is not visible for it. Any other module with a
            // command is included only after bootstrap.
            modules.clear();

            for (ModuleBase module : (ArrayList<ModuleBase>) serviceHelper.service.moduleRegistry.modules)
            {
                if (module.hasCommand())
                {
                    if (module.isCommandPending())
                    {
                        if (domainModule.hasPendingItem() && (module instanceof DGMBaseDomainModule))
                        {
                            if (((DGMBaseDomainModule) module).isVisibleFor(domainModule.pendingItem))
                            {
                                modules.add(module);
                            }
                        }
                        else
                        {
                            modules.add(module);
                        }
                    }
                    else if (serviceHelper.service.anonymousRequestStarted)
                    {
                        modules.add(module);
                    }
                }
            }
        } else {
            Logger2.verbose("BaseMainActivity", "refreshModules: service helper is null!");
        }
    }

   public void refreshUserInfo() {
        // Only logs the current service state; it does not change any view.
        if (serviceHelper == null || serviceHelper.service == null) {
            Logger2.warn("BaseMainActivity", "refreshUserInfo: WARN: helper or service is null");
        } else {
            Logger2.verbose("BaseMainActivity", "refreshUserInfo: isBootstrapCompleted=" + serviceHelper.service.anonymousRequestStarted + ", hasUniteEnabled=" + serviceHelper.service.hasUniteEnabled() + ", hasZenvovoEnabled=" + serviceHelper.service.hasZenvovoEnabled() + ", hasOpenIDEnabled=" + serviceHelper.service.hasModeThree());
        }
    }

    @Override
    public final void onUserBadgeRemoved(ServerError error)
    {
        Logger2.verbose("BaseMainActivity", "onUserBadgeRemoved");
        super.onUserBadgeRemoved(error);
        // Either a success toast or the server error's formatted message.
        if (error == null) {
            ToastUtils.showToast(this, getString(R.string.user_badge_removed));
        } else {
            ToastUtils.showToast(this, error.formatMessage());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        NfcAdapter adapter;
        // Foreground dispatch is turned off on every pause, and onServiceBound or
        // onBootstrapCompleted turn it back on. Android requires dispatch to be disabled before
        // the activity pauses.
        if (nfcHelper != null && nfcForegroundEnabled) {
            adapter = nfcHelper.adapter;

            if (adapter != null)
                adapter.disableForegroundDispatch(this);

            nfcForegroundEnabled = false;
        }
    }

    /**
     * Enable NFC foreground dispatch to allow this activity to process NFC intents.
     */
    public final void enableNfcForeground() {
        DGMService service = serviceHelper.service;

        // Dispatch is enabled only after bootstrap, while the service is idle, with a helper
        // present and dispatch not already on.
        if (service.anonymousRequestStarted && service.isIdle() && nfcHelper != null && !nfcForegroundEnabled)
        {
            boolean hasNfcPermission = false;

            // Check the availability of all extra permissions in order to enable foreground dispatch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Requires NFC and COARSE or FINE location
                 hasNfcPermission = PermissionUtils.hasPermission(getApplicationContext(), "android.permission.NFC") && (PermissionUtils.hasPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") || PermissionUtils.hasPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION"));
            } else { // Requires NFC, FINE location
                 hasNfcPermission = PermissionUtils.hasPermission(getApplicationContext(), "android.permission.NFC") && PermissionUtils.hasPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION");
            }

            if (hasNfcPermission)
            {
                UserModule userModule = serviceHelper.getUserModule();

                // Only users with badge login enabled who are not yet logged in get foreground
                // dispatch, using the user module's tech filter.
                if (userModule.badgeLoginEnabled && !userModule.isLoggedIn()) {
                    nfcHelper.enableForegroundDispatch(this, userModule.badgeLoginTechFilter);
                    nfcForegroundEnabled = true;
                }
            }
        }
    }

    public final void storeDevicePhoneNumber()
    {
        // Esecuzione una tantum
        if (!phoneNumberChecked)
        {
            ModuleBase communication = serviceHelper.service.moduleRegistry.getModule("Communication");
            // Applies only on isMycoFamily devices with an enabled Communication module. Otherwise
            // the latch stays unset and the next call checks again.
            if (DeviceUtils.isMycoFamily() && communication != null && communication.isEnabled())
            {
                String phone = ToastUtils.getDevicePhoneNumber(getBaseContext());

                if (phone != null && !phone.isEmpty())
                {
                    String oldId = QuareriaSettings.getInstance(getApplicationContext()).deviceId;

                    boolean empty = true;
                    // Same code-point blank test as in startLoginActivity. The phone number
                    // replaces the device id only when the current id is blank, so an id already
                    // set is never overwritten.
                    int stringLength = oldId.length();
                    int c;
                    for (int offset = 0; offset < stringLength; offset += Character.charCount(c))
                    {
                        c = oldId.codePointAt(offset);
                        if (!Character.isWhitespace(c))
                        {
                            empty = false;
                            break;
                        }
                    }
                    if (empty)
                    {
                        QuareriaSettings.getInstance(getApplicationContext()).deviceId = phone;

                        QuareriaSettings.getInstance(getApplicationContext()).writeSettings();

                        // If connected, the service is terminated after the new id is written, and
                        // a toast tells the user the id changed.
                        if (serviceHelper.service.isConnected())
                        {
                            serviceHelper.service.terminateService(true);
                            String msg = getString(R.string.device_id_changed);
                            ToastUtils.showToast(this, msg);
                        }
                    }
                }

                // Set even when no phone number was found, so this runs once per activity instance
                // once the condition above passes.
                phoneNumberChecked = true;
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 26543 is handled here. An empty grantResults array, which Android
        // returns when the request is interrupted, counts as not granted.
        if (requestCode == 26543)
        {
            // Check if required permissions have been granted
            if (grantResults.length > 0) {

                boolean permissionsGranted = true;

                for (int result : grantResults) {

                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;

                        break;
                    }
                }

                if (permissionsGranted) {

                    // With every permission granted, file logging is resumed. Otherwise it follows
                    // the WRITE_EXTERNAL_STORAGE grant alone.
                    Logger2.getInstance(this.getBaseContext()).setStopLoggingIntoFile(false);
                }
                else {
                    Logger2.getInstance(this.getBaseContext()).setStopLoggingIntoFile(!PermissionUtils.hasPermission((DGMService) serviceHelper.service.alarmHandler.holder, "android.permission.WRITE_EXTERNAL_STORAGE"));

                    ToastUtils.showToast(this, getString(R.string.not_enough_permission));
                }

            } else {

                ToastUtils.showToast(this, getString(R.string.not_enough_permission));
            }

            // Runs on every result for this request code, whether granted or not, so NFC dispatch
            // starts as soon as its permissions are present.
            enableNfcForeground();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                int state = UiPermissions.checkPermissions(this);

                if (state == STATE_NONE) {
                    TaskRunnable task = new TaskRunnable(1, this);

                    // The serial number is reset before the new lookup. Telephony identifiers are
                    // requested only on isMycoFamily devices on API 29 (Q) or later with
                    // READ_PHONE_STATE granted, and the callback passes them to the task.
                    SerialHolder.serialNumber = "";

                    if (DeviceUtils.isMycoFamily() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
                    {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                        {
                            TelephonyIdentifiers.getAll(this, new SerialNumberCallback(task));
                        }
                    }
                }
                else
                {
                    // When the permission state is not STATE_NONE, the phone number is stored as
                    // the device id instead.
                    storeDevicePhoneNumber();
                }
            }
        }
    }

    public final void updateIndicator() {
        // Aggiornamento indicatore software
        if (AppPreferences.getInstance(getApplicationContext()).isForceSoftwareBarcodeScan()) {
            // The indicator is shown only while forced software barcode scanning is on.
            // indicatorImage is used without a null check.
            indicatorImage.setVisibility(View.VISIBLE);
        }
        else {
            indicatorImage.setVisibility(View.GONE);
        }
    }
}
