/*
 * Builds, posts and cancels the app's notifications through the base class's notificationManager,
 * and pairs most postings with a string tag that scheduleTagTimeout registers with
 * NotificationScheduler and cancelTaggedNotifications removes again. dispatchNotificationCancel
 * maps fixed ids to the matching clear method, and each clear method cancels the tag its create
 * method scheduled before handing on to the base class. Module and status notifications also start
 * sound through audioPlayer and vibration through vibrator, but only when the inherited flags and
 * the system's app and channel settings all allow it. The service-status methods first remove the
 * sync notification (id 1234) and then replace the single ongoing status notification (id 1336)
 * through showOngoingNotification, which picks the accent color from the large icon.
 * releaseNotificationManager drops the audio, vibration and swipe helpers before the base class
 * cleans up.
 */
package app.notification4;

import app.alarm.AlarmPriority;
import app.archive.Logger2;
import app.media.feedback.VibrationHelper;
import app.schedule.NotificationScheduler;
import app.sound.SoundPlayer;
import app.ui.util2.FileUtils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorsaza.app.digistatmobile.DGMApp;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.notification.swipe.DGMExtraNotificationSwipeReceiver;

import java.util.Locale;

/**
 * Final subclass of BaseNotificationHelper whose three helper fields are public and assigned from
 * outside; the module and status methods call audioPlayer and vibrator directly, and
 * clearModuleNotification and clearCommunicationNotification call audioPlayer, so those fields are
 * expected to be set before these methods run.
 */
public final class MainNotifications extends BaseNotificationHelper {

    /**
     * Vibration helper used by createModuleNotification and createStatusNotification; release only
     * drops the reference.
     */
    public VibrationHelper vibrator;
    /**
     * Plays and stops sounds keyed by a string, either a module type or "M3_TAG_COMMUNICATION", so
     * the stop call must use the same key that started the sound.
     */
    public SoundPlayer audioPlayer;
    /**
     * Only touched on release, where its tracking is stopped before the reference is dropped.
     */
    public DGMExtraNotificationSwipeReceiver swipeReceiver;

    public MainNotifications(Context context) {
        super(context);
    }

    @Override
    public final void releaseNotificationManager(){
        if(vibrator != null){
            vibrator = null;
        }
        if(audioPlayer != null){
            audioPlayer.release();
            audioPlayer = null;
        }
        if(swipeReceiver != null){
            swipeReceiver.stopTracking();
            swipeReceiver = null;
        }
        super.releaseNotificationManager();
    }

    @Override
    public final void dispatchNotificationCancel(int id){
        // Each known id is routed to the clear method that also cancels its scheduled tag, and
        // unknown ids fall through with no effect. For 1000 (the id createSystemNotification posts
        // under) only the audio-test tag is cancelled here. For 1335 the base method is called
        // directly because this class does not override it.
        if(id == 1234) {
            clearDisconnectNotification();
        } else if(id == 1341){
            clearCommunicationNotification();
        } else if(id == 1236){
            clearBatteryNotification();
        } else if(id == 1335){
            super.clearServiceStopNotification();
        } else if(id == 1334){
            clearAlertNotification();
        } else if(id == 1239){
            clearDateTimeNotification();
        } else if(id == 1238){
            clearPoorNetworkNotification();
        } else if(id == 1240){
            clearDemoModeNotification();
        } else if(id == 1000) {
            cancelTaggedNotifications("M3_TAG_AUDIO_TEST");
        } else if(id == 1241){
            clearApkUpdateNotification();
        }
    }

    /**
     * Removes the sync notification that showSyncNotification posts under 1234, together with its
     * tag. Every service-status method calls this first, so an earlier sync notification never
     * stays next to the new ongoing status.
     */
    public final void clearDisconnectNotification() {
        cancelNotification(1234);
        cancelTaggedNotifications("M3_TAG_DISCONNECT");
    }

    //region Public Methods (Init Notifications)
    @Override
    public final void createDefaultNotification(){
        // The tag is scheduled before the notification is posted under id 1000.
        scheduleTagTimeout(500, "M3_TAG_AUDIO_TEST");
        createSystemNotification(R.drawable.ic_stat_default, getContext().getString(R.string.NOTIFICATION_MODULE_TEST_ERROR_TITLE), getContext().getString(R.string.NOTIFICATION_MODULE_TEST_ERROR_MESSAGE));
    }

    @Override
    public final void createDemoModeNotification(String message){
        // The tag scheduled here is the one clearDemoModeNotification cancels, and id 1240 is
        // routed there by dispatchNotificationCancel.
        scheduleTagTimeout(500, "M3_TAG_DEMO_MODE");

        //region Main Notification
        Logger2.verbose("d", "createDemoModeNotification: message=" + message);
        String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_TITLE2);
        int smallIconRes = R.drawable.ic_stat_demo;
        int largeIconRes = R.mipmap.ic_nmb_demo;
        int notificationId = 1240;
        String channelId = getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_DEMO);
        // postActionNotification builds its own content intent from id 1240 and always posts with
        // a green accent.
        postActionNotification(largeIconRes, smallIconRes, title, message, notificationId, channelId);
        //endregion
    }

    @Override
    public final void createSystemNotification(int smallIconRes, String title, String context) {
        // The content intent and the delete intent are both built for id 1000, the same id the
        // notification is posted under, so a tap or a swipe reports that id.
        PendingIntent pendingIntent = createNotificationIntent(1000);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_SYSTEM))
                .setSmallIcon(smallIconRes)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_nmb_default))
                .setContentTitle(title)
                .setContentText(context)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(context))
                .setColor(getContext().getResources().getColor(R.color.androidBlue))
                .setGroup("MAINNOTIF")
                .setSortKey("3")
                .setDeleteIntent(createDeleteIntent(1000))
                .setAutoCancel(false);
        // The content intent is attached only when one was created; without it a tap does nothing.
        if(pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();
        // FLAG_INSISTENT is added after build, so the notification's sound keeps repeating until
        // it is cancelled or the shade is opened.
        notification.flags |= android.app.Notification.FLAG_INSISTENT;
        notificationManager.notify(1000, notification);
    }
    //endregion

    //region Public Methods (Module Notifications)
    @Override
    public final void createModuleNotification(Uri deleteIntentUri, PendingIntent pendingIntent, Uri repeatingSoundUri, int color, String moduleType, int largeIconRes, int smallIconRes, String title, String message, int notificationId) {
        // Builds a colored module notification posted with the pair (moduleType, notificationId),
        // so equal ids under different module types stay separate notifications. The color
        // resource drives the channel, whether sound may play and the tag timeout.
        boolean bHasPermissions = false;
        boolean bHasPendingIntent = false;

        Logger2.verbose("d", String.format(Locale.getDefault(), "createModuleNotification: (#1) id: %d, %s", notificationId, moduleType));

        // The main-activity intent is the default; a non-null deleteIntentUri replaces it with a
        // data-activity intent for that URI, and this result is used as the content (tap) intent.
        PendingIntent contentIntent = createMainActivityIntent();
        if(deleteIntentUri != null){
            contentIntent = createDataActivityIntent(deleteIntentUri);
        }

        // The color resource is turned into an ARGB int once; channelForColor and the timeout
        // chain compare that int, not the resource id.
        int colorInt = getContext().getResources().getColor(color);

        Logger2.verbose("d", String.format(Locale.getDefault(), "createModuleNotification: (#2) id: %d, %s", notificationId, moduleType));

        if(contentIntent != null) {
            bHasPendingIntent = true;
        } else {
            Logger2.warn("d", "createModuleNotification: WARN: Missing pending intent");
        }

        // The caller's pendingIntent is used as the delete intent here instead of
        // createDeleteIntent, so a swipe fires whatever the caller supplied.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channelForColor(colorInt))
                .setSmallIcon(smallIconRes)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), largeIconRes))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setDeleteIntent(pendingIntent)
                .setColor(getContext().getResources().getColor(R.color.android_def_recording_status))
                .setColorized(true)
                .setAutoCancel(false);
        if(bHasPendingIntent) {
            builder.setContentIntent(contentIntent);
        }
        // Permission needs both the app-level switch and the chosen channel to be enabled;
        // channelForColor is re-evaluated with the same color, so it names the same channel as the
        // builder.
        bHasPermissions = (FileUtils.areNotificationsEnabled(getContext()) && FileUtils.isChannelEnabled(getContext(), channelForColor(colorInt)));

        // Sound needs five conditions: the sound and notification flags, a non-null URI,
        // permission and a channel that allows sound. It is keyed by moduleType, the same key
        // clearModuleNotification stops.
        if(soundEnabled && notificationsEnabled && repeatingSoundUri != null && bHasPermissions  && FileUtils.isChannelSoundAllowed(getContext(), channelForColor(colorInt))) {
            audioPlayer.replaceSound(repeatingSoundUri, moduleType);
        }
        // Vibration ignores the sound flag and the channel sound setting; it needs only the alarm
        // and notification flags and permission.
        if(alarmEnabled && notificationsEnabled && bHasPermissions) {
            vibrator.vibrate(new long[]{100, 100});
        }

        Notification notification = builder.build();
        // FLAG_SHOW_LIGHTS is set after build so the LED can light for this notification.
        notification.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
        // One tag per module type, cancelled with the identical string by clearModuleNotification.
        String tag = "M3_TAG_MODULE_" + moduleType;
        // tag timeout depends on the priority color
        int nTimeout = 100;
        // Example: turquoise gives 500, yellow 400, orange 300; the recording-status color and any
        // other color both fall to 100. Equal ARGB values from different resources match the first
        // branch that fits.
        if(colorInt == getContext().getResources().getColor(R.color.androidTurquoise)) {
            nTimeout = 500;
        } else if(colorInt == getContext().getResources().getColor(R.color.androidYellow)) {
            nTimeout = 400;
        } else if(colorInt == getContext().getResources().getColor(R.color.androidOrange)) {
            nTimeout = 300;
        } else if(colorInt == getContext().getResources().getColor(R.color.android_def_recording_status)) {
            nTimeout = 100;
        } else {
            nTimeout = 100;
        }
        scheduleTagTimeout(nTimeout, tag);

        // present the notification
        notificationManager.notify(moduleType, notificationId, notification);
    }

    @Override
    public final void clearModuleNotification(int notificationId, String moduleType) {
        //region Cancel Notification and Stop Audio
        audioPlayer.stopSound(moduleType);
        notificationManager.cancel(moduleType, 1337 + notificationId);
        //endregion

        //region Cancel Expired Notification Tags
        cancelTaggedNotifications("M3_TAG_MODULE_" + moduleType);
        //endregion
    }
    //endregion

    //region Public Methods (Info)
    @Override
    public final void createInfoNotification(int smallIconRes, int largeIconRes, String title, String message, int notificationId, PendingIntent pendingIntent){
    }
    //endregion

    //region Public Methods (Alarm_IV Notifications)
    @Override
    public final void createAlarmNotification(int smallIconRes, int largeIconRes, String title, String message, int notificationId, PendingIntent pendingIntent, boolean overwrite){
    }

    @Override
    public final void createNotification(String titleMessage, int notificationId, String tagMessage, int priority, int priorityColor){
    }
    //endregion

    //region Public Services (Info Notifications)
    @Override
    public final void createAppInfoNotification(){
        // The app name resource is filled into the format string of the init message before the
        // restart notification is posted.
        String textMessage = String.format(getContext().getString(R.string.NOTIFICATION_FG_SERVICE_INIT_MESSAGE), getContext().getString(R.string.app_global_name2));
        // This tag is cancelled by clearAlertNotification, which dispatchNotificationCancel
        // reaches for id 1334, the id the restart notification uses.
        scheduleTagTimeout(500, "M3_TAG_RESTART");
        createRestartNotification(R.drawable.ic_stat_restarted, getContext().getString(R.string.NOTIFICATION_FG_SERVICE_TITLE), textMessage);
    }

    @Override
    public final void createRestartNotification(int iconColor, String title, String message){
        PendingIntent pendingIntent = createRestartIntent();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_INFO))
                .setSmallIcon(iconColor)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_nmb_restarted))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setColor(getContext().getResources().getColor(R.color.androidGreen))
                .setGroup("MAINNOTIF")
                .setSortKey("3")
                .setDeleteIntent(createDeleteIntent(1334));
        builder.setAutoCancel(false);
        if(pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();
        notificationManager.notify(1334, notification);
    }

    @Override
    public final void createServiceStopWorkingNotification(String message){
        // Clears the sync notification first and then posts a red-light alert under 1335; no tag
        // is scheduled, and dispatchNotificationCancel(1335) goes straight to the base clear
        // method.
        Logger2.verbose("d", "createServiceStopWorkingNotification: message=" + message);
        clearDisconnectNotification();
        String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_TITLE1);
        PendingIntent pendingIntent = createNotificationIntent(1335);
        int largeIconRed = R.mipmap.ic_nmb_poornetwork;
        int smallIconRed = R.drawable.ic_stat_poornetwork;

        // setLights takes the ARGB color, then the on time and the off time in milliseconds, so
        // the LED blinks red for 100 ms on and 100 ms off.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_ALERT))
                .setSmallIcon(smallIconRed)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), largeIconRed))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setLights(0xFFFF0000, 100, 100)
                .setColor(getContext().getResources().getColor(R.color.androidTurquoise))
                .setGroup("MAINNOTIF")
                .setSortKey("3")
                .setDeleteIntent(createDeleteIntent(1335));
        builder.setAutoCancel(false);
        // Public visibility shows the full content on the lock screen.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        if(pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();
        notificationManager.notify(1335, notification);
    }

    @Override
    public final void clearAlertNotification() {
        // The restart tag is cancelled before the base class clears the notification itself.
        cancelTaggedNotifications("M3_TAG_RESTART");
        super.clearAlertNotification();
    }
    //endregion

    //region Public Services (Ongoing)
    @Override
    public final void clearServiceNotification() {
        // 1336 is the fixed id of the ongoing status notification from showOngoingNotification.
        cancelNotification(1336);
    }

    @Override
    public final void createOngoingNotification(int smallIconRes, int notificationId, String banner, String message){
        PendingIntent pendingIntent = createMainActivityIntent();
        Notification notification = new NotificationCompat.Builder(getContext(), getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_ONGOING))
                .setSmallIcon(smallIconRes)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_nmb_poornetwork))
                .setContentTitle(banner)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(false)
                .setColor(getContext().getResources().getColor(R.color.androidTurquoise))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
        notificationManager.notify(49374 + notificationId, notification);
        scheduleTagTimeout(500, "M3_TAG_TECHNICAL_ALARM_" + notificationId);
    }

    /**
     * Picks the accent from the large icon: disconnected gives orange, ok gives green, offline
     * gives red, and any other icon (such as ic_nmb_available) keeps the default turquoise.
     */
    public final void showOngoingNotification(int largeIconRed, int smallIconRed, String title, String message){
        int colorInt = getContext().getResources().getColor(R.color.androidTurquoise);
        if(largeIconRed == R.mipmap.ic_nmb_disconnected){
            colorInt = getContext().getResources().getColor(R.color.android_status_orange);
        } else if(largeIconRed == R.mipmap.ic_nmb_ok){
            colorInt = getContext().getResources().getColor(R.color.androidGreen);
        } else if(largeIconRed == R.mipmap.ic_nmb_offline) {
            colorInt = getContext().getResources().getColor(R.color.android_status_red);
        }

        // Posted under the data channel with sort key "1", so inside the MAINNOTIF group it sorts
        // ahead of the sync notification ("2") and the others ("3"), because sort keys compare as
        // strings.
        Notification notification = new NotificationCompat.Builder(getContext(), getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_DATA))
                .setOngoing(true)
                .setSmallIcon(smallIconRed)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), largeIconRed))
                .setContentTitle(title)
                .setContentText(message)
                .setColor(colorInt)
                .setGroup("MAINNOTIF")
                .setSortKey("1")
                .setContentIntent(createMainActivityIntent())
                .setDeleteIntent(createConnectStatusIntent())
                .build();
        // FLAG_AUTO_CANCEL is added after build, so a tap removes the notification even though it
        // was built as ongoing.
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1336 makes each call replace the previous status instead of adding a new
        // notification.
        notificationManager.notify(1336, notification);
    }
    //endregion

    //region Public Service Notifications
    @Override
    public final void createStatusNotification(String titlemessage, String banner, String more, AlarmPriority priority, PendingIntent servicePendingIntent){
        //region Main Message Notification
        int nTimeout;
        // The timeout comes from the enum position: ordinal 1 gives 300, 2 gives 400, 3 gives 500,
        // and ordinal 0 or any later one gives 100.
        switch(priority.ordinal()) {
            case 1:
                nTimeout = 300;
                break;
            case 2:
                nTimeout = 400;
                break;
            case 3:
                nTimeout = 500;
                break;
            default:
                nTimeout = 100;
        }
        scheduleTagTimeout(nTimeout, "M3_TAG_COMMUNICATION");
        PendingIntent pendingIntent = createNotificationDataIntent(more);
        // The channel name from getStatusMessage(priority) is also used for the permission and
        // sound checks, so all three refer to the same channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), getStatusMessage(priority))
                .setSmallIcon(R.drawable.ic_stat_message)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_nmb_messages))
                .setContentTitle(titlemessage)
                .setContentText(banner)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(banner))
                .setLights(getStatusColor(priority), 100, 100)
                .setColor(getStatusColor(priority))
                .setDeleteIntent(servicePendingIntent);
        builder.setAutoCancel(false);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        if(pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        boolean bHasPermissions = (FileUtils.areNotificationsEnabled(getContext()) && FileUtils.isChannelEnabled(getContext(), getStatusMessage(priority)));

        // Unlike the module path there is no URI check; a fixed raw-resource sound is played under
        // the communication key, which clearCommunicationNotification stops.
        if(soundEnabled && notificationsEnabled && bHasPermissions  && FileUtils.isChannelSoundAllowed(getContext(), getStatusMessage(priority))) {
            Uri uri = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/vn_notif_audio");
            audioPlayer.replaceSound(uri, "M3_TAG_COMMUNICATION");
        }
        if(alarmEnabled && notificationsEnabled && bHasPermissions) {
            vibrator.vibrate(new long[]{100, 100});
        }

        Notification notification = builder.build();
        notification.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
        // Id 1341 is routed by dispatchNotificationCancel to clearCommunicationNotification.
        notificationManager.notify(1341, notification);
        //endregion
    }

    @Override
    public final void clearCommunicationNotification(){
        // The tag is cancelled and the sound stopped before the base class removes the
        // notification, so a repeating sound does not outlive it.
        cancelTaggedNotifications("M3_TAG_COMMUNICATION");
        audioPlayer.stopSound("M3_TAG_COMMUNICATION");
        super.clearCommunicationNotification();
    }
    //endregion

    //region Public Services (Data Warning Notifications)
    @Override
    public final void createPoorNetworkNotification(String message){
        // The tag is scheduled before posting, and the notification is posted under 1238 as a
        // dismissible (not ongoing) notification.
        scheduleTagTimeout(500, "M3_TAG_POOR_NETWORK");
        Logger2.verbose("d", "createPoorNetworkNotification: message=" + message);

        //region Main Notification
        PendingIntent pendingIntent = createNotificationIntent(1238);
        String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_TITLE2);
        int smallIconRed = R.drawable.ic_stat_poornetwork;
        int largeIconRed = R.mipmap.ic_nmb_poornetwork;
        String channel = getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_System);
        postNotificationWithIntent(largeIconRed, smallIconRed, title, message, 1238, pendingIntent, false, channel);
        //endregion
    }

    @Override
    public final void clearPoorNetworkNotification(){
        cancelTaggedNotifications("M3_TAG_POOR_NETWORK");
        super.clearPoorNetworkNotification();
    }
    //endregion

    //region Public Services (Date and Time Synchronization)
    @Override
    public final void createDateTimeNotSyncNotification() {
        String message = getContext().getString(R.string.NOTIFICATION_PERMISSIONS_MESSAGE);
        Logger2.verbose("d", "createDateTimeNotSyncNotification: message=" + message);
        PendingIntent pendingIntent = createNotificationIntent(1239);
        scheduleTagTimeout(100, "M3_TAG_TIMESYNC");
        postNotificationWithIntent(R.mipmap.ic_nmb_warning, R.drawable.ic_stat_warning, getContext().getString(R.string.NOTIFICATION_SYSTEM_TITLE2), message, 1239, pendingIntent, true, getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_WARNING));
    }

    @Override
    public final void clearDateTimeNotification() {
        cancelTaggedNotifications("M3_TAG_TIMESYNC");
        super.clearDateTimeNotification();
    }
    //endregion

    //region Public Service (Battery Notifications)
    @Override
    public final void createBatteryNotification(int notificationId){
        // formatBatteryMessage fills the inherited batteryMessage field, which the log line and
        // the posted body then read, so this call must come first.
        formatBatteryMessage(notificationId);
        Logger2.verbose("d", String.format(Locale.getDefault(), "createBatteryNotificationMessage: msg=%s, level=%d", batteryMessage, notificationId));

        //region Main Notification
        if(getContext() != null) {
            scheduleTagTimeout(500, "M3_TAG_BATTERY");
            String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_TITLE2);
            String message = batteryMessage;
            String channel = getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_SYSTEM_ALERTS);
            postNotificationWithIntent(R.mipmap.ic_nmb_battery, R.drawable.ic_stat_battery, title, message, 1236, createNotificationIntent(1236), false, channel);
        } else {
            Logger2.verbose("d", "createBatteryNotificationMessage: WARN: no valid service instance found!");
        }
        //endregion
    }

    @Override
    public final void clearBatteryNotification() {
        cancelTaggedNotifications("M3_TAG_BATTERY");
        super.clearBatteryNotification();
    }
    //endregion

    //region Service Status Notifications
    @Override
    public final void updateServiceNotification(){
        // Removes the sync notification, then sets the status to the unavailable text with the
        // available icon, which keeps the turquoise accent.
        clearDisconnectNotification();
        String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_NAME);
        String message = String.format("%s: %s", title, getContext().getString(R.string.NOTIFICATION_FG_SERVICE_STATUS_UNAVAILABLE));
        int bannerColorRes = R.mipmap.ic_nmb_available;
        int smallIconRes = R.drawable.ic_stat_available;
        showOngoingNotification(bannerColorRes, smallIconRes, title, message);
    }

    @Override
    public final void updateServiceNotificationWithSoundAndVibration(){
        clearDisconnectNotification();

        //region Ongoing Notification
        String statusMessage = getContext().getString(R.string.NOTIFICATION_FG_SERVICE_STATUS_UNAVAILABLE);
        String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_NAME);
        String message = String.format("%s: %s", title, statusMessage);
        int bannerColorRes = R.mipmap.ic_nmb_available;
        int smallIconRes = R.drawable.ic_stat_available;
        showOngoingNotification(bannerColorRes, smallIconRes, title, message);
        //endregion

        //region SYNC NOTIFICATION
        showSyncNotification(getContext().getString(R.string.NOTIFICATION_SYSTEM_NAME), getContext().getString(R.string.NOTIFICATION_SYSTEM_NAME) + ": " + getContext().getString(R.string.NOTIFICATION_FG_SERVICE_STATUS_UNAVAILABLE));
        //endregion
    }

    @Override
    public final void showDefaultServiceNotification(){
        clearDisconnectNotification();
        String statusMessage = getContext().getString(R.string.NOTIFICATION_FG_SERVICE_STATUS_INIT);
        String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_NAME);
        String message = String.format("%s: %s", title, statusMessage);
        if(useSecondary){
            if(secondaryMessage != null && !secondaryMessage.isEmpty()) {
                message += " - " + secondaryMessage;
            }
        } else {
            if(primaryMessage != null && !primaryMessage.isEmpty()) {
                message += " - " + primaryMessage;
            }
        }
        int bannerColorRes = R.mipmap.ic_nmb_disconnected;
        int smallIconRes = R.drawable.ic_stat_disconnected;
        showOngoingNotification(bannerColorRes, smallIconRes, title, message);
    }

    @Override
    public final void showServiceStatusNotification(){
        clearDisconnectNotification();
        String statusMessage = getContext().getString(R.string.NOTIFICATION_FG_SERVICE_STATUS_OK);
        String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_NAME);
        String message = String.format("%s: %s", title, statusMessage);
        int bannerColorRes = R.mipmap.ic_nmb_ok;
        int smallIconRes = R.drawable.ic_stat_ok;
        showOngoingNotification(bannerColorRes, smallIconRes, title, message);
    }

    @Override
    public final void updateServiceNotificationWithNoSound(){
        clearDisconnectNotification();
        if(getContext() == null) {
            return;
        }

        //region Ongoing Notification
        String statusMessage = getContext().getString(R.string.NOTIFICATION_FG_SERVICE_STATUS_UNAVAILABLE);
        String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_NAME);
        String message = String.format("%s: %s", title, statusMessage);
        int bannerColorRes = R.mipmap.ic_nmb_available;
        int smallIconRes = R.drawable.ic_stat_available;
        showOngoingNotification(bannerColorRes, smallIconRes, title, message);
        //endregion
    }

    @Override
    public final void updateDisplayMessage(String displayMessage){
        clearDisconnectNotification();

        //region Ongoing Notification
        String statusMessage = getContext().getString(R.string.NOTIFICATION_FG_SERVICE_STATUS_UNAVAILABLE);
        String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_NAME);
        String message = String.format("%s: %s", title, statusMessage);
        int bannerColorRes = R.mipmap.ic_nmb_available;
        int smallIconRes = R.drawable.ic_stat_available;
        showOngoingNotification(bannerColorRes, smallIconRes, title, message);
        //endregion

        //region SYNC NOTIFICATION
        String defaultMessage = getContext().getString(R.string.NOTIFICATION_DISCONNECTED_DESC);
        if (displayMessage == null || displayMessage.isEmpty()) {
            displayMessage = defaultMessage;
        }

        showSyncNotification(getContext().getString(R.string.NOTIFICATION_SYSTEM_NAME), getContext().getString(R.string.NOTIFICATION_FG_SERVICE_STATUS_UNAVAILABLE) + ": " + displayMessage);
        //endregion
    }

    @Override
    public final void refreshServiceNotification(){
        clearDisconnectNotification();
        String statusMessage = getContext().getString(R.string.NOTIFICATION_FG_SERVICE_STATUS_DISCONNECTED);
        String title = getContext().getString(R.string.NOTIFICATION_SYSTEM_NAME);
        String message = String.format("%s: %s", title, statusMessage);
        int bannerColorRes = R.mipmap.ic_nmb_offline;
        int smallIconRes = R.drawable.ic_stat_offline;
        showOngoingNotification(bannerColorRes, smallIconRes, title, message);
    }
    //endregion

    //region Helpers
    public final String channelForColor(int color){
        if(useSecondary){
            if(color == getContext().getResources().getColor(R.color.androidTurquoise)){
                return getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_LOW);
            }
            if(color == getContext().getResources().getColor(R.color.androidYellow)){
                return getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_HIGH);
            }
            if(color == getContext().getResources().getColor(R.color.androidOrange)){
                return getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_MEDIUM);
            }
        } else {
            if(color == getContext().getResources().getColor(R.color.androidTurquoise)){
                return getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_LOW2);
            }
            if(color == getContext().getResources().getColor(R.color.androidYellow)){
                return getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_HIGH2);
            }
            if(color == getContext().getResources().getColor(R.color.androidOrange)){
                return getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_INFO2);
            }
        }

        if(color == getContext().getResources().getColor(R.color.android_def_recording_status)){
            return getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_DEFAULT);
        }

        return getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_DEFAULT);
    }

    /**
     * Posts the sync notification under 1234 with sort key "2", so it follows the ongoing status
     * inside the group. The same id goes into its delete intent, so a swipe reaches
     * dispatchNotificationCancel and then clearDisconnectNotification.
     */
    public final void showSyncNotification(String title, String message){
        Notification notification = new NotificationCompat.Builder(getContext(), getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_INTERNAL))
                .setSmallIcon(R.drawable.ic_stat_available)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_nmb_available))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setColor(getContext().getResources().getColor(R.color.androidTurquoise))
                .setGroup("MAINNOTIF")
                .setSortKey("2")
                .setDeleteIntent(createDeleteIntent(1234))
                .setContentIntent(createMainActivityIntent())
                .build();
        // Auto-cancel is added after build, so a tap removes the notification.
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(1234, notification);
        int nTimeout = 500;
        // The tag is scheduled after posting; clearDisconnectNotification cancels this same tag.
        scheduleTagTimeout(nTimeout, "M3_TAG_DISCONNECT");
    }

    /**
     * Shared builder for the id-based warnings. The delete intent is built from notificationId, so
     * a swipe reports the same id, and the accent is always turquoise whatever the caller passes.
     */
    public final void postNotificationWithIntent(int largeIconRes, int smallIconRes, String title, String message, int notificationId, PendingIntent pendingIntent, boolean ongoing, String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channelId)
                .setSmallIcon(smallIconRes)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), largeIconRes))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(false)
                .setColor(getContext().getResources().getColor(R.color.androidTurquoise))
                .setGroup("MAINNOTIF")
                .setSortKey("3")
                .setDeleteIntent(createDeleteIntent(notificationId))
                .setOngoing(ongoing);
        // Public visibility shows the full text on the lock screen for every notification posted
        // here.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        if(pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Like postNotificationWithIntent, but it builds the content intent itself from
     * notificationId, uses a green accent, is never ongoing and sets no visibility.
     */
    public final void postActionNotification(int largeIconRes, int smallIconRes, String title, String message, int notificationId, String channelId) {
        PendingIntent pendingIntent = createNotificationIntent(notificationId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channelId)
                .setSmallIcon(smallIconRes)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), largeIconRes))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(false)
                .setColor(getContext().getResources().getColor(R.color.androidGreen))
                .setGroup("MAINNOTIF")
                .setSortKey("3")
                .setDeleteIntent(createDeleteIntent(notificationId))
                .setOngoing(false);
        if(pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public final void clearTechnicalAlarmNotification(int notificationId) {
        // The tag string must match the one createOngoingNotification built from the same id.
        cancelTaggedNotifications("M3_TAG_TECHNICAL_ALARM_" + notificationId);
        super.clearTechnicalAlarmNotification(notificationId);
    }

    @Override
    public final void createApkUpdateNotification(String message){
        // Tag timeout 100; id 1241 is routed by dispatchNotificationCancel to
        // clearApkUpdateNotification, which cancels this tag.
        scheduleTagTimeout(100, "M3_TAG_APK_UPDATE");
        Logger2.verbose("d", "createApkUpdateAvailableNotification: message=" + message);
        postActionNotification(R.mipmap.ic_nmb_update, R.drawable.ic_stat_update, getContext().getString(R.string.NOTIFICATION_SYSTEM_TITLE2), message, 1241, getContext().getString(R.string.NOTIFICATION_CHANNEL_ID_UPDATE));
    }

    /**
     * Every scheduled tag is cancelled by passing the identical string to the context's
     * NotificationScheduler instance.
     */
    public final void cancelTaggedNotifications(String tag){
        NotificationScheduler.getInstance(getContext()).cancelTag(tag);
    }

    /**
     * The arguments are passed to scheduleTag in the reverse order (tag, then timeout).
     */
    public final void scheduleTagTimeout(int timeout, String tag){
        NotificationScheduler.getInstance(getContext()).scheduleTag(tag, timeout);
    }

    @Override
    public final void clearDemoModeNotification() {
        cancelTaggedNotifications("M3_TAG_DEMO_MODE");
        super.clearDemoModeNotification();
    }

    @Override
    public final void clearApkUpdateNotification() {
        cancelTaggedNotifications("M3_TAG_APK_UPDATE");
        super.clearApkUpdateNotification();
    }

    /**
     * Builds a broadcast limited to this package with action "M3_TAG_SWIPE" and the id in
     * "SwipeExtra". The id is also the request code, so each notification id gets its own
     * PendingIntent; with the same action, different extras alone would not make them distinct.
     */
    public final PendingIntent createDeleteIntent(int notificationId){
        Logger2.verbose("d", String.format("getDeleteIntent: item=%d", notificationId));
        Intent cancel = new Intent("M3_TAG_SWIPE");
        cancel.setPackage(getContext().getPackageName());
        cancel.putExtra("SwipeExtra", notificationId);
        // From Android 12 (S) a mutability flag is required when creating a PendingIntent, so
        // FLAG_MUTABLE is passed there and 0 on older versions.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? PendingIntent.getBroadcast(getContext(), notificationId, cancel, PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getBroadcast(getContext(), notificationId, cancel, 0);
    }
    //endregion
}
