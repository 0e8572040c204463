/*
 * Builds and posts Android notifications for an app service: a persistent progress entry, a main
 * status entry, per-module alerts, network, battery, demo, update and restart notices. Each method
 * fills a NotificationCompat builder with a channel, icons, text and color, then posts it through
 * the inherited notificationManager under a fixed or caller-given id. A repeated id replaces the
 * earlier notification. Service-state methods cancel the main entry (1234) and repost the progress
 * entry (1336), sometimes followed by a fresh main entry. Sound and vibration go through the
 * public soundPlayer and vibrator fields, gated by inherited flags and by system channel settings.
 */
package app.notification4;

import app.media.feedback.VibrationHelper;
import app.sound.SoundPlayer;
import app.alarm.AlarmPriority;
import app.ui.util2.FileUtils;
import app.archive.Logger2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

public final class ChannelNotificationHelper extends BaseNotificationHelper
{
    /**
     * Plays notification sounds under a string key (a module's address or "M3_TAG_COMMUNICATION")
     * so they can be stopped by that key later. Nothing here creates it; it is only nulled, after
     * release, in releaseNotificationManager.
     */
    public SoundPlayer soundPlayer;
    /**
     * Vibrates for status and module alerts; like soundPlayer, it is never assigned here except to
     * null on release.
     */
    public VibrationHelper vibrator;

    public ChannelNotificationHelper(Context context)
    {
        super(context);
    }

    @Override    
    public void createSystemNotification(int smallIcon, String eventMessage, String alarmMessage) {
        // The value 1000 serves as both the intent's argument and the notification id below, so
        // each call replaces the previous system notification.
        PendingIntent intent =  createNotificationIntent(1000);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), getContext().getString(2131952436))
                .setSmallIcon(smallIcon) //status bar icon
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131230861))
                .setContentTitle(eventMessage)
                .setContentText(alarmMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alarmMessage))
                .setColor(getContext().getResources().getColor(2131099847))
                .setGroup("MAINNOTIF")
                .setSortKey("3")
                .setAutoCancel(false);

        // The intent factory may return null; the builder then gets no content intent, and tapping
        // the notification opens nothing.
        if(intent != null)
            builder.setContentIntent(intent);

        Notification notification = builder.build();
        // FLAG_INSISTENT makes the notification's sound repeat until it is cancelled or the user
        // opens it.
        notification.flags |= Notification.FLAG_INSISTENT;
        notificationManager.notify(1000, notification);
    }

    /**
     * Left empty: calling it posts nothing.
     */
    @Override
    public void createInfoNotification(int largeIcon, int smallIcon, String groupTitle, String message, int id, PendingIntent pendingIntent) {

    }



    @Override
    public void createOngoingNotification(int smallIcon, int id, String title, String message)
    {
        PendingIntent intent = createMainActivityIntent();
        Notification notification =  new NotificationCompat.Builder(getContext(), getContext().getString(2131952454))
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131231409))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(false)
                .setColor(getContext().getResources().getColor(2131099810))
                .setOngoing(true)
                .setContentIntent(intent)
                .build();
        // Offsets the caller's id by 49374, so id 2 is posted as 49376; cancelling this
        // notification needs the same offset.
        notificationManager.notify(49374 + id, notification);
    }

    /**
     * Posts a dismissible, grouped notification on the channel the caller names. The id doubles as
     * the intent's argument and as the notification id, so repeating an id replaces the earlier
     * entry.
     */
    public void postNotification(int largeIcon, int smallIcon, String title, String message, int id, String channel)
    {
        PendingIntent intent =  createNotificationIntent(id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channel) //channel
                .setSmallIcon(smallIcon) //status bar icon
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), largeIcon))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(false)
                .setColor(getContext().getResources().getColor(2131099848))
                .setGroup("MAINNOTIF")
                .setSortKey("3")
                .setOngoing(false);
        if(intent != null)
            builder.setContentIntent(intent);
        Notification notification = builder.build();
        notificationManager.notify(id, notification);
    }

    /**
     * Like postNotification but takes the content intent from the caller, shows on the lock screen
     * and hands canCancel straight to setOngoing: true makes the entry ongoing (not
     * swipe-dismissible), false leaves it dismissible.
     */
    public void postOngoingNotification(int largeIcon, int smallIcon, String title, String message, int id, PendingIntent pendingIntent, boolean canCancel, String channel) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channel)
                .setSmallIcon(smallIcon) //status bar icon
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), largeIcon))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(false)
                .setColor(getContext().getResources().getColor(2131099810))
                .setGroup("MAINNOTIF")
                .setSortKey("3")
                .setOngoing(canCancel);

        // VISIBILITY_PUBLIC lets the full text show on a secure lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if(pendingIntent != null)
            builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notificationManager.notify(id, notification);
    }

    @Override    
    public void createDefaultNotification(){
        String eventMessage = getContext().getString(2131952352);
        String alarmMessage = getContext().getString(2131952351);
        // Delegates with fixed resource strings, so this replaces whatever is posted under id 1000
        // and inherits its insistent sound.
        createSystemNotification(2131230860, eventMessage, alarmMessage);
    }

    @Override    
    public void createDateTimeNotSyncNotification()
    {
        String msg = getContext().getString(2131951887);
        Logger2.verbose("e", "createDateTimeNotSyncNotification: message=" + msg);
        PendingIntent pendingIntent = createDateSettingsIntent();
        // Passes canCancel true, so this date/time notice becomes ongoing under id 1239; the
        // intent opens date settings.
        postOngoingNotification(2131231554, 2131231556, getContext().getString(2131952373), msg, 1239, pendingIntent, true, getContext().getString(2131952453));
    }

    /**
     * Posts the main status entry under id 1234, the id cancelMainNotification removes. Sort key
     * "2" places it after the progress entry (sort key "1") within the "MAINNOTIF" group.
     */
    public void postMainNotification(String title, String message){

        Notification build = new NotificationCompat.Builder(getContext(), getContext().getString(2131952444))
                .setSmallIcon(2131231040)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131231038))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setColor(getContext().getResources().getColor(2131099810))
                .setGroup("MAINNOTIF")
                .setSortKey("2")
                .setContentIntent(createMainActivityIntent())
                .build();
        // FLAG_AUTO_CANCEL removes the entry when the user taps it.
        build.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(1234, build);
    }

    // Maps a module color to the notification channel used for it
    public String channelIdForColor(int color) {
        if(color == getContext().getResources().getColor(2131099810))
            return getContext().getString(2131952439);
        if(color == getContext().getResources().getColor(2131099843))
            return getContext().getString(2131952447);
        if(color == getContext().getResources().getColor(2131099824))
            return getContext().getString(2131952441);
        if(color == getContext().getResources().getColor(2131099877))
            return getContext().getString(2131952449);
        return getContext().getString(2131952449);
    }

    @Override    
    public void createDemoModeNotification(String message) {
        Logger2.verbose("e", "createDemoModeNotification: message=" + message);
        String title = getContext().getString(2131952373);
        String channel = getContext().getString(2131952451);
        // Id 1240 is fixed, so a new demo-mode message replaces the previous one.
        postNotification(2131231005, 2131231007, title, message, 1240, channel);
    }

    @Override    
    public void createPoorNetworkNotification(String message) {
        Logger2.verbose("e", "createPoorNetworkNotification: message=" + message);
        String title = getContext().getString(2131952373);
        PendingIntent pendingIntent = createNotificationIntent(1238);
        String channel = getContext().getString(2131952445);
        // Passes false, so this poor-network notice (id 1238) stays dismissible; the same id is
        // used for the intent.
        postOngoingNotification(2131231409, 2131231417, title, message, 1238, pendingIntent, false, channel);
    }

    @Override    
    public void releaseNotificationManager() {
        // Drops the vibrator and releases the sound player before the base class releases its own
        // resources; after this, the sound paths in createStatusNotification and
        // createModuleNotification have no player.
        vibrator = null;
        if(soundPlayer != null) soundPlayer.release();
        soundPlayer = null;
        super.releaseNotificationManager();
    }

    /**
     * Left empty: calling it posts nothing.
     */
    @Override
    public void createAlarmNotification(int largeIcon, int smallIcon, String message, String event, int state, PendingIntent pendingIntent, boolean canCancel) {

    }

    @Override    
    public void createStatusNotification(String type, String message, String event, AlarmPriority alarmPriority, PendingIntent deleteIntent)
    {
        // The content intent is built from the event string; when it is null, no content intent is
        // set.
        PendingIntent intent =  createNotificationDataIntent(event);
        // The channel id comes from the alarm priority; the same priority-derived channel is
        // checked below for sound permission.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), getStatusMessage(alarmPriority))
                .setSmallIcon(2131231170) //status bar icon
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131230986))
                .setContentTitle(type)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setLights(getStatusColor(alarmPriority), 100,100)
                .setColor(getStatusColor(alarmPriority))
                .setDeleteIntent(deleteIntent)
                .setAutoCancel(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if(intent != null)
            builder.setContentIntent(intent);

        // canSound stays false unless app notifications are enabled system-wide and this
        // priority's channel is enabled, so a user-disabled channel silences both sound and
        // vibration here.
        boolean canSound = false;
        if(FileUtils.areNotificationsEnabled(getContext()))
            canSound = FileUtils.isChannelEnabled(getContext(), getStatusMessage(alarmPriority));

        // Sound also needs the inherited soundEnabled and notificationsEnabled flags and
        // channel-level sound. It plays under the "M3_TAG_COMMUNICATION" key that
        // clearCommunicationNotification stops.
        if(soundEnabled && notificationsEnabled && canSound) {
            if(FileUtils.isChannelSoundEnabled(getContext(), getStatusMessage(alarmPriority))) {
                Uri soundUri = Uri.parse("android.resource://app.example/raw/vn_notif_audio");
                soundPlayer.replaceSound(soundUri, "M3_TAG_COMMUNICATION");
            }
        }
        // Vibration uses alarmEnabled instead of soundEnabled, so it can fire when sound is off.
        // The pattern is a 100 ms delay and then 100 ms of vibration.
        if(alarmEnabled && notificationsEnabled && canSound){
            (vibrator).vibrate(new long[] { 100, 100 });
        }
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Id 1341 is fixed, so each status update replaces the previous one.
        notificationManager.notify(1341, notification);
    }    

    @Override    
    public void createModuleNotification(Uri ringtoneUri, PendingIntent deleteIntent, Uri fileUri, int color, String bleAddress, int largeIcon, int smallIcon, String message, String event, int id)
    {

        Logger2.verbose("e", String.format(Locale.getDefault(), "createModuleNotification: (#1) id: %d, %s", id, bleAddress));
        PendingIntent pendingIntent = createMainActivityIntent();
        // A non-null ringtoneUri swaps the default main-activity intent for a data-activity intent
        // built from that URI.
        if(ringtoneUri != null){
            pendingIntent = createDataActivityIntent(ringtoneUri);
        }
        // color arrives as a resource id and is resolved here; channelIdForColor needs this
        // resolved value.
        int finalColor = getContext().getResources().getColor(color);
        Logger2.verbose("e", String.format(Locale.getDefault(), "createModuleNotification: (#2) id: %d, %s", id, bleAddress));
        // Only logs a warning; the notification is still posted, just without a content intent.
        if(pendingIntent == null){
            Logger2.warn("e", "createModuleNotification: WARN: Missing pending intent");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channelIdForColor(finalColor))
                .setSmallIcon(smallIcon) //status bar icon
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), largeIcon))
                .setContentTitle(message)
                .setContentText(event)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(event))
                .setDeleteIntent(deleteIntent)
                .setColor(finalColor)
                .setColorized((true))
                .setAutoCancel(false);
        if(pendingIntent != null)
            builder.setContentIntent(pendingIntent);
        boolean canSound = false;
        if(FileUtils.areNotificationsEnabled(getContext()))
            canSound = FileUtils.isChannelEnabled(getContext(), channelIdForColor(finalColor));
        // Module sound also needs a non-null fileUri. It plays under the module's address as key,
        // so clearModuleNotification can stop it by that address.
        if(soundEnabled && notificationsEnabled && (fileUri != null) && canSound) {
            if(FileUtils.isChannelSoundEnabled(getContext(), channelIdForColor(finalColor))) {
                soundPlayer.replaceSound(fileUri, bleAddress);
            }
        }
        if(alarmEnabled && notificationsEnabled && canSound){
            (vibrator).vibrate(new long[] { 100, 100 });
        }
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Posted with the address as tag plus the id, so modules with equal ids but different
        // addresses keep separate notifications; removing one needs the same tag and id.
        notificationManager.notify(bleAddress, id, notification);
    }

    @Override    
    public void clearModuleNotification(int id, String bleAddress){
        // Stops the sound keyed by this address, then cancels the tagged notification whose id is
        // 1337 plus the given id.
        soundPlayer.stopSound(bleAddress);
        notificationManager.cancel(bleAddress, 1337 + id);
    }

    @Override
    public void clearCommunicationNotification(){
        // The base class clears its part first; then the sound started by createStatusNotification
        // is stopped by its shared key.
        super.clearCommunicationNotification();    
        soundPlayer.stopSound("M3_TAG_COMMUNICATION");
    }
    
    @Override
    public void createBatteryNotification(int level) {

        // formatBatteryMessage fills the inherited batteryMessage field from the level; the log
        // and the post below read that field.
        formatBatteryMessage(level);
        Logger2.verbose("e", String.format(Locale.getDefault(), "createBatteryNotificationMessage: msg=%s, level=%d", batteryMessage, level));
        // With a null context, nothing is posted and only a warning is logged.
        if(getContext() != null){
            postOngoingNotification(2131230865, 2131230866, getContext().getString(2131952373), batteryMessage, 1236, createNotificationIntent(1236), false, getContext().getString(2131952437));
        } else {
            Logger2.verbose("e", "createBatteryNotificationMessage: WARN: no valid service instance found!");
        }
    }

    @Override    
    public void createApkUpdateNotification(String message) {
        Logger2.verbose("e", String.format("createApkUpdateAvailableNotification: message=%s", message));
        // Id 1241 is fixed, so a newer update notice replaces an older one.
        postNotification(2131231602, 2131231604, getContext().getString(2131952373), message, 1241, getContext().getString(2131952450));
    }

    @Override    
    public void clearServiceNotification() {
        // Id 1336 is the one postProgressNotification uses.
        cancelNotification(1336);
    }

    
    @Override    
    public void refreshServiceNotification(){
        // Removes the main entry (1234) and reposts only the progress entry (1336), so no main
        // entry remains afterwards.
        cancelMainNotification();
        postProgressNotification( 2131231038, 2131231040, getContext().getString(2131951686), getContext().getString(2131951686) + ": " + getContext().getString(2131952360));
    } 
    
    @Override    
    public void updateDisplayMessage(String message) {
        cancelMainNotification();
        postProgressNotification( 2131231038, 2131231040, getContext().getString(2131951686), getContext().getString(2131951686) + ": " + getContext().getString(2131952360));
        // A null or empty message falls back to a resource string, so the main entry never shows a
        // blank suffix after ": ".
        if(message == null || message.isEmpty())
            message = getContext().getString(2131952065);
        // Posted after the progress entry, so both 1336 and a fresh 1234 exist when the method
        // returns.
        postMainNotification(getContext().getString(2131951686), getContext().getString(2131952360) + ": " + message);
    } 
 
    @Override    
    public void updateServiceNotification(){
        cancelMainNotification();
        // Large icon 2131230994 selects the third color branch in postProgressNotification.
        postProgressNotification( 2131230994, 2131230996, getContext().getString(2131951686), getContext().getString(2131951686) + ": " + getContext().getString(2131952358));
    }
    
    @Override    
    public void showDefaultServiceNotification(){
        cancelMainNotification();
        String message = getContext().getString(2131951686) + ": " + getContext().getString(2131952356);
        // useSecondary picks which inherited message is appended; an empty or null choice adds
        // nothing. For example, base text "A: B" with secondary "C" becomes "A: B - C".
        if(useSecondary){
            if(secondaryMessage != null && !secondaryMessage.isEmpty())
                message += " - " + secondaryMessage;
        } else {
            if(primaryMessage != null && !primaryMessage.isEmpty())
                message += " - " + primaryMessage;
        }
        // Large icon 2131230991 selects the alarm color in postProgressNotification.
        postProgressNotification( 2131230991, 2131230993, getContext().getString(2131951686), message);
    }

    @Override    
    public void showServiceStatusNotification(){
        cancelMainNotification();
        // Large icon 2131230988 selects the last color branch in postProgressNotification.
        postProgressNotification( 2131230988, 2131230990, getContext().getString(2131951686), getContext().getString(2131951686) + ": " + getContext().getString(2131952357));
    }

    @Override
    public void updateServiceNotificationWithSoundAndVibration()
    {
        cancelMainNotification();
        String message = getContext().getString(2131951686) + ": " + getContext().getString(2131952360);
        postProgressNotification(2131231038, 2131231040, getContext().getString(2131951686), message);
        // Its text matches the progress entry's text, so both 1336 and 1234 show the same message.
        postMainNotification(getContext().getString(2131951686), getContext().getString(2131951686) + ": " + getContext().getString(2131952360));
    }

    @Override
    public void updateServiceNotificationWithNoSound()
    {
        cancelMainNotification();
        Context context = getContext();
        // cancelMainNotification has already run, so a null context still leaves the main entry
        // removed, just with no progress entry posted.
        if(context == null) return;
        String message = getContext().getString(2131951686) + ": " + getContext().getString(2131952360);
        postProgressNotification(2131231038, 2131231040, getContext().getString(2131951686), message);
    }

    public void cancelMainNotification(){
        // Id 1234 is the one postMainNotification uses.
        cancelNotification(1234);
    }
    
    /**
     * The large icon id also picks the accent color: 2131230991 gives the alarm color, 2131230994
     * and 2131230988 each give their own color, and any other icon keeps the default. For example,
     * refreshServiceNotification passes 2131231038 and gets the default.
     */
    public void postProgressNotification(int largeIcon, int smallIcon, String title, String message){
        //Set unique color for each type
        int colorNum  = getContext().getResources().getColor(2131099810);
        int alarmNum  = getContext().getResources().getColor(2131099849);
        if(largeIcon == 2131230991)
            colorNum = alarmNum;
        else if(largeIcon == 2131230994)
            colorNum = getContext().getResources().getColor(2131099848);
        else if(largeIcon == 2131230988)
            colorNum = getContext().getResources().getColor(2131099850);

        // Ongoing with sort key "1", so it leads the "MAINNOTIF" group. It always goes to id 1336,
        // replacing the previous progress entry. The delete intent is built on every call.
        Notification build = new NotificationCompat.Builder(getContext(), getContext().getString(2131952443))
                .setSmallIcon(smallIcon) //status bar icon
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), largeIcon))
                .setContentTitle(title)
                .setContentText(message)
                .setColor(colorNum)
                .setGroup("MAINNOTIF")
                .setSortKey("1")
                .setContentIntent(createMainActivityIntent())
                .setDeleteIntent(createConnectStatusIntent())
                .setOngoing(true)
                .build();

        // FLAG_AUTO_CANCEL is added on top of the ongoing flag set in the builder, so a tap also
        // removes this entry.
        build.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(1336, build);
    }

    @Override    
    public void createServiceStopWorkingNotification(String message) {

        Logger2.verbose("e", "createServiceStopWorkingNotification: message=" + message);
        // The main entry is removed before the failure notice goes up under its own id, 1335.
        cancelMainNotification();

        String title = getContext().getString(2131952362);
        PendingIntent pendingIntent = createNotificationIntent(1335);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), getContext().getString(2131952446))
                .setSmallIcon(2131231417) //status bar icon
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131231409))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setLights(Color.RED, 100,100)
                .setColor(getContext().getResources().getColor(2131099810))
                .setGroup("MAINNOTIF")
                .setSortKey("3")
                .setAutoCancel(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if(pendingIntent != null)
            builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notificationManager.notify(1335, notification);
    }

    @Override    
    public void createAppInfoNotification(){
        // The first resource string is a format pattern; the second string fills its placeholder.
        String message = String.format(getContext().getString(2131952354), getContext().getString(2131951688));
        String title = getContext().getString(2131952355);
        // Goes through createRestartNotification, so it lands under id 1334 with the restart
        // intent.
        createRestartNotification(2131231272, title, message);
    }


    /**
     * Left empty: calling it posts nothing.
     */
    @Override    
    public void createNotification(String id, int importance, String eventMessage, int smallIcon, int alarmMessage) {
    }

    @Override
    public void createRestartNotification(int smallIcon, String eventMessage, String alarmMessage) {
        // When the restart intent is null, the notification has no tap action.
        PendingIntent intent =  createRestartIntent();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), getContext().getString(2131952452)) //channel
                .setSmallIcon(smallIcon) //status bar icon
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131231270))
                .setContentTitle(eventMessage)
                .setContentText(alarmMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alarmMessage))
                .setColor(getContext().getResources().getColor(2131099848))
                .setGroup("MAINNOTIF")
                .setSortKey("3")
                .setAutoCancel(false);
        if(intent != null)
            builder.setContentIntent(intent);
        Notification notification = builder.build();
        // Id 1334 is fixed, so createAppInfoNotification and direct calls replace each other.
        notificationManager.notify(1334, notification);
    }


}
