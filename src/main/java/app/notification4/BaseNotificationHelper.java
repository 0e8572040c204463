/*
 * Shared base for the app's notifications. It holds the system NotificationManager, the fixed id
 * for each kind of notification, the cancel helpers, and the builders for PendingIntents and for
 * status text and colours. Each create method picks a title, text, icons, an id and a content
 * intent, then hands them to an abstract builder that a subclass implements. The cancel helpers
 * map an id to NotificationManager.cancel and only log a warning when the manager is null, which
 * is the state after releaseNotificationManager. The flag fields are shared with the subclass,
 * which reads them to decide on sound and defaults.
 */
package app.notification4;

import app.alarm.AlarmPriority;
import app.archive.Logger2;
import app.dialog.ContextHolderBase;
import app.ui.util2.FileUtils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.dorsaza.app.digistatmobile.DGMApp;

import java.util.Locale;

public abstract class BaseNotificationHelper extends ContextHolderBase {
    public static final int DEFAULT_ID = 0;
    /**
     * Set by the constructor and cleared by releaseNotificationManager. Every cancel path checks
     * it for null before use.
     */
    public NotificationManager notificationManager = null;
    /**
     * The subclass adds a sound to status and module notifications only when both this and
     * notificationsEnabled are true.
     */
    public boolean soundEnabled = false;
    /**
     * Together with notificationsEnabled, this chooses defaults 2 rather than 0 for module
     * notifications and for the no-sound service update.
     */
    public boolean alarmEnabled = false;
    public boolean ledEnabled = false;
    public boolean notificationsEnabled = true;
    /**
     * In showDefaultServiceNotification, true appends secondaryMessage and false appends
     * primaryMessage. The other message is ignored even when it is set.
     */
    public boolean useSecondary = false;
    /**
     * Stays empty until formatBatteryMessage runs. createBatteryNotification reads it straight
     * after filling it.
     */
    public String batteryMessage = "";
    public String primaryMessage = null;
    public String secondaryMessage = null;

    public BaseNotificationHelper(Context context) {
        super(context);
        // Looks up the notification system service by its name string and casts the result.
        this.notificationManager = (NotificationManager) context.getSystemService("notification");
    }

    /**
     * Builds a PendingIntent that opens the system date settings rather than the app. It is used
     * as the content intent of the date and time notification.
     */
    public final PendingIntent createDateSettingsIntent() {
        Intent intent = new Intent("android.settings.DATE_SETTINGS");
        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
        intent.setFlags(603979776);
        if (Build.VERSION.SDK_INT >= 31) {
            // FLAG_IMMUTABLE; a mutability flag is required from API 31 on
            return PendingIntent.getActivity(getContext(), 0, intent, 67108864);
        }
        // Below API 31 no mutability flag is passed.
        return PendingIntent.getActivity(getContext(), 0, intent, 0);
    }

    /**
     * String.format without a Locale uses the default locale. The level i is the only format
     * argument, so with i = 15 the resource's single placeholder becomes 15.
     */
    public final void formatBatteryMessage(int i) {
        this.batteryMessage = String.format(getContext().getString(2131952353), Integer.valueOf(i));
    }

    public void clearApkUpdateNotification() {
        cancelNotification(1241);
    }

    /**
     * Checks the context rather than the manager; cancelNotification still guards against a null
     * manager on its own.
     */
    public void clearBatteryNotification() {
        Logger2.verbose("a", "clearBatteryNotificationMessage");
        if (getContext() != null) {
            cancelNotification(1236);
            return;
        }
        Logger2.verbose("a", "clearBatteryNotificationMessage: WARN: no valid service instance found!");
    }

    /**
     * Has the same effect as cancelNotification(1341) but logs its own warning text. 1341 is the
     * id that createStatusNotification posts under.
     */
    public void clearCommunicationNotification() {
        NotificationManager notificationManager = this.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancel(1341);
        } else {
            Logger2.warn("a", "clearCommunicationNotification: WARN: no NotificationManager!!");
        }
    }

    public void clearDateTimeNotification() {
        cancelNotification(1239);
    }

    public void clearDemoModeNotification() {
        cancelNotification(1240);
    }

    /**
     * Routes an id to its clear method. For example, 1238 goes to clearPoorNetworkNotification,
     * which cancels 1238. An id that matches no branch, such as 1239 or 1336, does nothing.
     */
    public void dispatchNotificationCancel(int i) {
        if (i == 1241) {
            clearApkUpdateNotification();
            return;
        }
        if (i == 1000) {
            cancelNotification(1000);
            return;
        }
        if (i == 1240) {
            clearDemoModeNotification();
            return;
        }
        if (i == 1238) {
            clearPoorNetworkNotification();
            return;
        }
        if (i == 1334) {
            clearAlertNotification();
            return;
        }
        if (i == 1335) {
            clearServiceStopNotification();
            return;
        }
        if (i == 1236) {
            clearBatteryNotification();
        } else if (i == 1341) {
            clearCommunicationNotification();
        }
    }

    /**
     * Cancels by id with no tag, so it does not match a notification posted with a non-null tag.
     * Tagged module notifications need clearModuleNotification.
     */
    public final void cancelNotification(int i) {
        NotificationManager notificationManager = this.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancel(i);
        } else {
            Logger2.warn("a", "clearNotification: WARN: no NotificationManager!!");
        }
    }

    /**
     * Cancels every notification the app shows; with no manager it does nothing.
     */
    public final void cancelAll() {
        if (this.notificationManager != null) {
            this.notificationManager.cancelAll();
        }
    }

    public void clearPoorNetworkNotification() {
        cancelNotification(1238);
    }

    public void clearAlertNotification() {
        cancelNotification(1334);
    }

    public void clearServiceStopNotification() {
        cancelNotification(1335);
    }

    /**
     * The offset matches createOngoingNotification. Passing 2 cancels id 49376, the id that
     * createOngoingNotification posts when its second argument is 2.
     */
    public void clearTechnicalAlarmNotification(int i) {
        NotificationManager notificationManager = this.notificationManager;
        if (notificationManager != null) {
            // technical alarm notification ids start at 49374
            notificationManager.cancel(i + 49374);
        } else {
            Logger2.warn("a", "clearTechnicalAlarmNotification: WARN: no NotificationManager!!");
        }
    }

    public abstract void clearModuleNotification(int i, String str);

    public abstract void clearServiceNotification();

    /**
     * Uses 1241 both as the notification id and as the key of its content intent, so
     * clearApkUpdateNotification and dispatchNotificationCancel(1241) can remove it.
     */
    public void createApkUpdateNotification(String str) {
        Logger2.verbose("a", "createApkUpdateAvailableNotification: message=" + str);
        createInfoNotification(2131231602, 2131231603, getContext().getString(2131952373), str, 1241, createNotificationIntent(1241));
    }

    public abstract void createAlarmNotification(int i, int i2, String str, String str2, int i3, PendingIntent pendingIntent, boolean z);

    /**
     * Goes through the subclass's createSystemNotification, which posts under id 1000;
     * dispatchNotificationCancel(1000) cancels it.
     */
    public void createDefaultNotification() {
        createSystemNotification(2131230862, getContext().getString(2131952352), getContext().getString(2131952351));
    }

    public abstract void createInfoNotification(int i, int i2, String str, String str2, int i3, PendingIntent pendingIntent);

    /**
     * formatBatteryMessage must run first because the message passed on is the field it fills. The
     * small icon switches when FileUtils.isSdkAtLeast reports at least 26. The notification is
     * then posted under id 1236 through createNotification.
     */
    public void createBatteryNotification(int i) {
        formatBatteryMessage(i);
        Logger2.verbose("a", String.format(Locale.getDefault(), "createBatteryNotificationMessage: msg=%s, level=%d", this.batteryMessage, Integer.valueOf(i)));
        if (getContext() != null) {
            String string = getContext().getString(2131952373);
            int i2 = 2131230866;
            if (FileUtils.isSdkAtLeast(getContext(), 26)) {
                i2 = 2131230867;
            }
            createNotification(string, 2131230865, this.batteryMessage, i2, 1236);
            return;
        }
        Logger2.verbose("a", "createBatteryNotificationMessage: WARN: no valid service instance found!");
    }

    /**
     * Passes true for ongoing and uses the date settings intent instead of an app intent. The id
     * 1239 is cancelled by clearDateTimeNotification.
     */
    public void createDateTimeNotSyncNotification() {
        String string = getContext().getString(2131951887);
        Logger2.verbose("a", "createDateTimeNotSyncNotification: message=" + string);
        createAlarmNotification(2131231554, 2131231555, getContext().getString(2131952373), string, 1239, createDateSettingsIntent(), true);
    }

    public void createDemoModeNotification(String str) {
        Logger2.verbose("a", "createDemoModeNotification: message=" + str);
        createInfoNotification(2131231005, 2131231006, getContext().getString(2131952373), str, 1240, createNotificationIntent(1240));
    }

    /**
     * Reorders its arguments, from (title, large icon, text, small icon, id) into
     * createAlarmNotification(large, small, title, text, id, intent, false). The content intent is
     * keyed to the same id.
     */
    public void createNotification(String str, int i, String str2, int i2, int i3) {
        createAlarmNotification(i, i2, str, str2, i3, createNotificationIntent(i3), false);
    }

    public abstract void createModuleNotification(Uri uri, PendingIntent pendingIntent, Uri uri2, int i, String str, int i2, int i3, String str2, String str3, int i4);

    /**
     * Posts under id 1238, which clearPoorNetworkNotification removes.
     */
    public void createPoorNetworkNotification(String str) {
        Logger2.verbose("a", "createPoorNetworkNotification: message=" + str);
        createNotification(getContext().getString(2131952373), 2131231409, str, 2131231415, 1238);
    }

    public abstract void createRestartNotification(int i, String str, String str2);

    public abstract void createServiceStopWorkingNotification(String str);

    public abstract void createStatusNotification(String str, String str2, String str3, AlarmPriority alarmPriority, PendingIntent pendingIntent);

    public abstract void createSystemNotification(int i, String str, String str2);

    /**
     * Formats one string resource into another, then posts through createRestartNotification. That
     * shows under id 1334, which clearAlertNotification cancels.
     */
    public void createAppInfoNotification() {
        String string = String.format(getContext().getString(2131952354), getContext().getString(2131951688));
        createRestartNotification(2131231271, getContext().getString(2131952355), string);
    }

    public abstract void createOngoingNotification(int i, int i2, String str, String str2);

    /**
     * Once this has run, the cancel helpers only log warnings and cancelAll does nothing.
     * attachContext(null) also makes the methods that check getContext return early.
     */
    public void releaseNotificationManager() {
        this.notificationManager = null;
        attachContext(null);
    }

    public abstract void refreshServiceNotification();

    /**
     * Maps by enum ordinal: 1, 2 and 3 each get their own string, and any other ordinal, including
     * 0, gets the fallback. Reordering AlarmPriority's constants changes which text each priority
     * shows.
     */
    public final String getStatusMessage(AlarmPriority alarmPriority) {
        int ordinal = alarmPriority.ordinal();
        if (ordinal == 1) {
            return getContext().getString(2131952441);
        }
        if (ordinal == 2) {
            return getContext().getString(2131952447);
        }
        if (ordinal != 3) {
            return getContext().getString(2131952449);
        }
        return getContext().getString(2131952439);
    }

    /**
     * Uses the same ordinal mapping as getStatusMessage, so the colour and the text stay paired
     * for each priority.
     */
    public final int getStatusColor(AlarmPriority alarmPriority) {
        int ordinal = alarmPriority.ordinal();
        if (ordinal == 1) {
            return getContext().getResources().getColor(2131099824);
        }
        if (ordinal == 2) {
            return getContext().getResources().getColor(2131099843);
        }
        if (ordinal != 3) {
            return getContext().getResources().getColor(2131099877);
        }
        return getContext().getResources().getColor(2131099810);
    }

    /**
     * Has no action or data and uses request code 0, so every call yields an equal intent and
     * shares one PendingIntent. The service notifications use it as their content intent.
     */
    public final PendingIntent createMainActivityIntent() {
        Intent intent = new Intent(getContext(), DGMApp.getHomeActivityClass(getContext()));
        intent.setPackage(getContext().getPackageName());
        intent.setFlags(603979776);
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getActivity(getContext(), 0, intent, 33554432);
        }
        return PendingIntent.getActivity(getContext(), 0, intent, 0);
    }

    /**
     * The data URI makes the intent differ from createMainActivityIntent's, so each URI gets its
     * own PendingIntent despite request code 0.
     */
    public final PendingIntent createDataActivityIntent(Uri uri) {
        Intent intent = new Intent(getContext(), DGMApp.getHomeActivityClass(getContext()));
        intent.setFlags(603979776);
        intent.setData(uri);
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getActivity(getContext(), 0, intent, 33554432);
        }
        return PendingIntent.getActivity(getContext(), 0, intent, 0);
    }

    /**
     * The "RESTART" action tells the home activity that the restart notification opened it, and
     * keeps this PendingIntent apart from the others.
     */
    public final PendingIntent createRestartIntent() {
        Intent intent = new Intent(getContext(), DGMApp.getHomeActivityClass(getContext()));
        intent.setFlags(603979776);
        intent.setAction("RESTART");
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getActivity(getContext(), 0, intent, 33554432);
        }
        return PendingIntent.getActivity(getContext(), 0, intent, 0);
    }

    public final PendingIntent createNotificationIntent(int i) {
        Intent intent = new Intent(getContext(), DGMApp.getHomeActivityClass(getContext()));
        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TASK
        intent.setFlags(604012544);
        // the action keeps the pending intents of different notifications apart
        intent.setAction("DGM_NOTIFHELPER_EXTRA_INTENT_KEY" + i);
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getActivity(getContext(), 0, intent, 33554432);
        }
        return PendingIntent.getActivity(getContext(), 0, intent, 0);
    }

    /**
     * Shares its action with createNotificationIntent(1341) and adds data only for a non-empty
     * str. For example, str "abc" gives "<app title>://abc", while null or "" gives no data at
     * all.
     */
    public final PendingIntent createNotificationDataIntent(String str) {
        Intent intent = new Intent(getContext(), DGMApp.getHomeActivityClass(getContext()));
        intent.setFlags(604012544);
        intent.setAction("DGM_NOTIFHELPER_EXTRA_INTENT_KEY1341");
        if (str != null && !str.isEmpty()) {
            intent.setData(Uri.parse(DGMApp.getAppTitle(getContext()) + "://" + str));
        }
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getActivity(getContext(), 0, intent, 33554432);
        }
        return PendingIntent.getActivity(getContext(), 0, intent, 0);
    }

    /**
     * Broadcast limited to the app's own package. It passes the same flag value on every SDK
     * level, with no version branch.
     */
    public final PendingIntent createConnectStatusIntent() {
        Intent intent = new Intent("com.dorsaza.app.digistatmobile.dgm_connect_status_swipe");
        intent.setPackage(getContext().getPackageName());
        return PendingIntent.getBroadcast(getContext(), 0, intent, 33554432);
    }

    public abstract void showDefaultServiceNotification();

    public abstract void showServiceStatusNotification();

    public abstract void updateDisplayMessage(String str);

    public abstract void updateServiceNotification();

    public abstract void updateServiceNotificationWithNoSound();

    public abstract void updateServiceNotificationWithSoundAndVibration();
}
