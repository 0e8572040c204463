/*
 * Builds the notifications declared abstract in BaseNotificationHelper with
 * NotificationCompat.Builder and posts them through the inherited manager. Each method posts under
 * a fixed id, a caller-given id, or a tag and id, so a repeated call replaces the earlier
 * notification. All service status updates share id 1336. Sounds are set either on the built
 * Notification's sound field or, for module notifications, through the builder, and they are gated
 * by the base flags soundEnabled, alarmEnabled and notificationsEnabled. Content intents come from
 * the base class's PendingIntent builders, whose ids match the base cancel helpers.
 */
package app.notification4;

import app.alarm.AlarmPriority;
import app.archive.Logger2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

public final class NotificationHelper extends BaseNotificationHelper {
    /**
     * Text is "<title>: <text>", plus " - " and one extra message chosen by useSecondary. A null
     * or empty chosen message leaves the text without a suffix. For example, with useSecondary
     * false and primaryMessage "X", the text ends in " - X" whatever secondaryMessage holds.
     */
    @Override
    public final void showDefaultServiceNotification() {
        String str = getContext().getString(2131951686) + ": " + getContext().getString(2131952356);
        if (this.useSecondary) {
            String str2 = this.secondaryMessage;
            if (str2 != null && !str2.isEmpty()) {
                str = str + " - " + this.secondaryMessage;
            }
        } else {
            String str3 = this.primaryMessage;
            if (str3 != null && !str3.isEmpty()) {
                str = str + " - " + this.primaryMessage;
            }
        }
        // Arguments are the large icon first, then the small icon.
        updateServiceNotificationNoLights(2131230991, 2131230992, getContext().getString(2131951686), str);
    }

    /**
     * Replaces the service notification under id 1336 with a fixed status text and icons, without
     * any extra message.
     */
    @Override
    public final void showServiceStatusNotification() {
        updateServiceNotificationNoLights(2131230988, 2131230989, getContext().getString(2131951686), getContext().getString(2131951686) + ": " + getContext().getString(2131952357));
    }

    /**
     * Posts under 1336, replacing whichever service notification is showing. The channel id comes
     * from a string resource, as in the other service updates.
     */
    @Override
    public final void updateServiceNotification() {
        CharSequence contentTitle = getContext().getString(2131951686);
        CharSequence contentText = getContext().getString(2131951686) + ": " + getContext().getString(2131952358);
        Logger2.verbose("b", String.format(Locale.getDefault(), "updateServiceNotification: notification_id=%d", 1336));
        Notification build = new NotificationCompat.Builder(getContext()).setChannelId(getContext().getString(2131952443)).setSmallIcon(2131230995).setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131230994)).setContentTitle(contentTitle).setContentText(contentText).setDefaults(4).setVibrate(new long[]{0}).setContentIntent(createMainActivityIntent()).build();
        // OR-ing after build keeps the flags the builder set and adds this bit.
        build.flags |= 16;
        notificationManager.notify(1336, build);
    }

    /**
     * Same id and channel as updateServiceNotification, but with big-text style, lights and a raw
     * sound resource. refreshServiceNotification also calls it.
     */
    @Override
    public final void updateServiceNotificationWithSoundAndVibration() {
        CharSequence contentTitle = getContext().getString(2131951686);
        CharSequence contentText = getContext().getString(2131951686) + ": " + getContext().getString(2131952360);
        Logger2.verbose("b", String.format(Locale.getDefault(), "updateServiceNotificationWithSoundAndVibration: notification_id=%d", 1336));
        Notification build = new NotificationCompat.Builder(getContext()).setChannelId(getContext().getString(2131952443)).setSmallIcon(2131231039).setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131231038)).setContentTitle(contentTitle).setContentText(contentText).setStyle(new NotificationCompat.BigTextStyle().bigText(contentText)).setDefaults(2).setLights(-65536, 100, 100).setVibrate(new long[]{0}).setDefaults(2).setContentIntent(createMainActivityIntent()).build();
        // The sound is set on the built Notification's field, after build, rather than through the
        // builder.
        build.sound = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1");
        build.flags |= 16;
        notificationManager.notify(1336, build);
    }

    @Override
    public final void updateServiceNotificationWithNoSound() {
        // Returns with nothing posted when no context is attached, as after
        // releaseNotificationManager.
        if (getContext() == null) {
            return;
        }
        CharSequence contentTitle = getContext().getString(2131951686);
        CharSequence contentText = getContext().getString(2131951686) + ": " + getContext().getString(2131952360);
        Logger2.verbose("b", String.format(Locale.getDefault(), "updateServiceNotificationWithNoSound: notification_id=%d", 1336));
        // Defaults are 2 only when alarmEnabled and notificationsEnabled are both true, and 0
        // otherwise.
        Notification build = new NotificationCompat.Builder(getContext()).setChannelId(getContext().getString(2131952443)).setSmallIcon(2131231039).setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131231038)).setContentTitle(contentTitle).setContentText(contentText).setDefaults((this.alarmEnabled && this.notificationsEnabled) ? 2 : 0).setContentIntent(createMainActivityIntent()).build();
        Logger2.verbose("b", "getGENNotificationNoSound: uri=" + ("android.resource://com.dorsaza.app.digistatmobile/raw/" + "empty_track"));
        // Replaces the sound with the empty_track raw resource instead of leaving the field unset.
        build.sound = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/empty_track");
        build.flags |= 16;
        notificationManager.notify(1336, build);
    }

    @Override
    public final void refreshServiceNotification() {
        updateServiceNotificationWithSoundAndVibration();
    }

    @Override
    public final void updateDisplayMessage(String str) {
    }

    /**
     * i is the large icon resource and i2 the small one. Defaults are 0, and no flags are OR-ed in
     * after build, unlike updateServiceNotification.
     */
    public final void updateServiceNotificationNoLights(int i, int i2, String charSequence, String charSequence2) {
        Logger2.verbose("b", String.format(Locale.getDefault(), "updateServiceNotificationNoLights: notification_id=%d", 1336));
        Notification build = new NotificationCompat.Builder(getContext()).setChannelId(getContext().getString(2131952443)).setSmallIcon(i2).setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), i)).setContentTitle(charSequence).setContentText(charSequence2).setDefaults(0).setVibrate(new long[]{0}).setContentIntent(createMainActivityIntent()).build();
        notificationManager.notify(1336, build);
    }

    /**
     * Removes whichever service update is showing, since all of them use id 1336.
     */
    @Override
    public final void clearServiceNotification() {
        cancelNotification(1336);
    }

    /**
     * The tag must equal the one used when posting. For example, createModuleNotification with tag
     * "t" and id 1340 is removed by clearModuleNotification(3, "t"), because 3 + 1337 = 1340.
     */
    @Override
    public final void clearModuleNotification(int i, String str) {
        NotificationManager notificationManager = this.notificationManager;
        if (notificationManager != null) {
            // module notification ids start at 1337
            notificationManager.cancel(str, i + 1337);
        } else {
            Logger2.warn("b", "clearModuleNotification: WARN: no NotificationManager!!");
        }
    }

    /**
     * Always posts under id 1000 with a content intent keyed to 1000, so a new call replaces the
     * previous one.
     */
    @Override
    public final void createSystemNotification(int i, String str, String str2) {
        PendingIntent createNotificationIntent = createNotificationIntent(1000);
        NotificationCompat.Builder f = new NotificationCompat.Builder(getContext());
        f.setSmallIcon(2131230862);
        f.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131230861));
        f.setContentTitle(str);
        f.setContentText(str2);
        f.setStyle(new NotificationCompat.BigTextStyle().bigText(str2));
        f.setDefaults(2);
        f.setLights(-65536, 100, 100);
        f.setAutoCancel(false);
        f.setPriority(2);
        // The content intent is set only when one was built.
        if (createNotificationIntent != null) {
            f.setContentIntent(createNotificationIntent);
        }
        Notification build = f.build();
        // OR-ing adds these bits to whatever the builder set.
        build.flags |= 5;
        build.sound = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1");
        notificationManager.notify(1000, build);
    }

    /**
     * Always posts under 1341, which clearCommunicationNotification cancels. str3 picks the data
     * URI of the content intent. The caller's pendingIntent becomes the delete intent.
     * getStatusColor supplies both the light and the accent colour for the priority.
     */
    @Override
    public final void createStatusNotification(String str, String str2, String str3, AlarmPriority alarmPriority, PendingIntent pendingIntent) {
        PendingIntent createNotificationDataIntent = createNotificationDataIntent(str3);
        NotificationCompat.Builder f = new NotificationCompat.Builder(getContext());
        f.setSmallIcon(2131230987);
        f.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131230986));
        f.setContentTitle(str);
        f.setContentText(str2);
        f.setStyle(new NotificationCompat.BigTextStyle().bigText(str2));
        f.setDefaults(6);
        f.setLights(getStatusColor(alarmPriority), 100, 100);
        f.setDeleteIntent(pendingIntent);
        f.setColorized(true);
        f.setColor(getStatusColor(alarmPriority));
        f.setAutoCancel(false);
        f.setPriority(2);
        if (createNotificationDataIntent != null) {
            f.setContentIntent(createNotificationDataIntent);
        }
        Notification build = f.build();
        // Without both flags, no sound is assigned on the built notification.
        if (this.soundEnabled && this.notificationsEnabled) {
            build.sound = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/vs_notif_audio");
        }
        notificationManager.notify(1341, build);
    }

    /**
     * i is the large icon, i2 the small icon and i3 the id. The notification is not ongoing, and
     * the raw low-info sound is always set. It is used by the APK update and demo mode
     * notifications.
     */
    @Override
    public final void createInfoNotification(int i, int i2, String str, String str2, int i3, PendingIntent pendingIntent) {
        NotificationCompat.Builder f = new NotificationCompat.Builder(getContext());
        f.setSmallIcon(i2);
        f.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), i));
        f.setContentTitle(str);
        f.setContentText(str2);
        f.setStyle(new NotificationCompat.BigTextStyle().bigText(str2));
        f.setDefaults(6);
        f.setLights(-65536, 100, 100);
        f.setAutoCancel(false);
        f.setOngoing(false);
        f.setPriority(2);
        f.setVisibility(1);
        // A null pendingIntent leaves the notification without a content intent.
        if (pendingIntent != null) {
            f.setContentIntent(pendingIntent);
        }
        Notification build = f.build();
        build.sound = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/lowinfosound");
        notificationManager.notify(i3, build);
    }

    /**
     * Like createInfoNotification, except that z decides whether the notification is ongoing and
     * it plays the alarm raw sound. createNotification passes false and the date and time
     * notification passes true.
     */
    @Override
    public final void createAlarmNotification(int i, int i2, String str, String str2, int i3, PendingIntent pendingIntent, boolean z) {
        NotificationCompat.Builder f = new NotificationCompat.Builder(getContext());
        f.setSmallIcon(i2);
        f.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), i));
        f.setContentTitle(str);
        f.setContentText(str2);
        f.setStyle(new NotificationCompat.BigTextStyle().bigText(str2));
        f.setDefaults(6);
        f.setLights(-65536, 100, 100);
        f.setAutoCancel(false);
        f.setOngoing(z);
        f.setPriority(2);
        f.setVisibility(1);
        if (pendingIntent != null) {
            f.setContentIntent(pendingIntent);
        }
        Notification build = f.build();
        build.sound = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1");
        notificationManager.notify(i3, build);
    }

    /**
     * uri, when non-null, becomes the data of the content intent; otherwise the plain main intent
     * is used. i is a colour resource for the lights. i2 and i3 are the large and small icons. str
     * and i4 are the tag and id, posted unchanged. uri2 is the sound, and pendingIntent is the
     * delete intent.
     */
    @Override
    public final void createModuleNotification(Uri uri, PendingIntent pendingIntent, Uri uri2, int i, String str, int i2, int i3, String str2, String str3, int i4) {
        Logger2.verbose("b", String.format(Locale.getDefault(), "createModuleNotification: (#1) id: %d, %s", Integer.valueOf(i4), str));
        PendingIntent createMainActivityIntent = createMainActivityIntent();
        if (uri != null) {
            createMainActivityIntent = createDataActivityIntent(uri);
        }
        int color = getContext().getResources().getColor(i);
        Logger2.verbose("b", String.format(Locale.getDefault(), "createModuleNotification: (#2) id: %d, %s", Integer.valueOf(i4), str));
        // Only logs; the builder continues without a content intent.
        if (createMainActivityIntent == null) {
            Logger2.warn("b", "createModuleNotification: WARN: Missing pending intent");
        }
        NotificationCompat.Builder f = new NotificationCompat.Builder(getContext());
        f.setSmallIcon(i3);
        f.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), i2));
        f.setContentTitle(str2);
        f.setContentText(str3);
        f.setStyle(new NotificationCompat.BigTextStyle().bigText(str3));
        f.setDefaults((this.alarmEnabled && this.notificationsEnabled) ? 2 : 0);
        f.setLights(color, 100, 100);
        f.setDeleteIntent(pendingIntent);
        f.setAutoCancel(false);
        f.setPriority(2);
        f.setVisibility(1);
        if (createMainActivityIntent != null) {
            f.setContentIntent(createMainActivityIntent);
        }
        // The builder gets the sound only when both flags are true and uri2 is non-null.
        if (this.soundEnabled && this.notificationsEnabled && uri2 != null) {
            f.setSound(uri2);
        }
        Notification build = f.build();
        build.flags |= 1;
        notificationManager.notify(str, i4, build);
    }

    /**
     * Posts under 1334, the id that clearAlertNotification and dispatchNotificationCancel(1334)
     * cancel. The content intent carries the "RESTART" action.
     */
    @Override
    public final void createRestartNotification(int i, String str, String str2) {
        PendingIntent createRestartIntent = createRestartIntent();
        NotificationCompat.Builder f = new NotificationCompat.Builder(getContext());
        f.setSmallIcon(2131231271);
        f.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131231270));
        f.setContentTitle(str);
        f.setContentText(str2);
        f.setStyle(new NotificationCompat.BigTextStyle().bigText(str2));
        f.setDefaults(6);
        f.setLights(-65536, 100, 100);
        f.setAutoCancel(false);
        f.setPriority(2);
        if (createRestartIntent != null) {
            f.setContentIntent(createRestartIntent);
        }
        Notification build = f.build();
        build.sound = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1");
        notificationManager.notify(1334, build);
    }

    /**
     * The title comes from a fixed string resource and the text is str. The notification posts
     * under 1335 with an intent keyed to 1335, which clearServiceStopNotification removes.
     */
    @Override
    public final void createServiceStopWorkingNotification(String str) {
        Logger2.verbose("b", "createServiceStopWorkingNotification: message=" + str);
        String string = getContext().getString(2131952362);
        PendingIntent createNotificationIntent = createNotificationIntent(1335);
        NotificationCompat.Builder f = new NotificationCompat.Builder(getContext());
        f.setSmallIcon(2131231415);
        f.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131231409));
        f.setContentTitle(string);
        f.setContentText(str);
        f.setStyle(new NotificationCompat.BigTextStyle().bigText(str));
        f.setDefaults(2);
        f.setLights(-65536, 100, 100);
        f.setAutoCancel(false);
        f.setPriority(2);
        f.setVisibility(1);
        if (createNotificationIntent != null) {
            f.setContentIntent(createNotificationIntent);
        }
        Notification build = f.build();
        build.sound = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1");
        notificationManager.notify(1335, build);
    }

    /**
     * i is the small icon and i2 an offset, so i2 = 2 posts under 49376, which
     * clearTechnicalAlarmNotification(2) cancels. The content intent is set without a null check.
     */
    @Override
    public final void createOngoingNotification(int i, int i2, String str, String str2) {
        PendingIntent createMainActivityIntent = createMainActivityIntent();
        NotificationCompat.Builder f = new NotificationCompat.Builder(getContext());
        f.setSmallIcon(i);
        f.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), 2131231409));
        f.setContentTitle(str);
        f.setContentText(str2);
        f.setStyle(new NotificationCompat.BigTextStyle().bigText(str2));
        f.setDefaults(2);
        f.setLights(-65536, 100, 100);
        f.setAutoCancel(false);
        f.setOngoing(true);
        f.setContentIntent(createMainActivityIntent);
        f.setPriority(2);
        Notification build = f.build();
        build.flags |= 1;
        build.sound = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1");
        notificationManager.notify(49374 + i2, build);
    }

    /**
     * The base constructor fetches the NotificationManager from this context.
     */
    public NotificationHelper(Context context) {
        super(context);
    }
}
