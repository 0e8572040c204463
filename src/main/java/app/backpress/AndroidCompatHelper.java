/*
 * Static one-line forwards to platform calls. Most configure a NotificationChannel: importance,
 * sound, lights, vibration, badge and lock screen visibility. The rest dismiss the keyguard for
 * the two NFC activities, fetch a job engine binder, register a broadcast receiver with an export
 * flag, or set a configuration colour mode. No state is kept, and each method touches only its
 * arguments. The channel setters must run before the channel is passed to
 * NotificationManager.createNotificationChannel, because the platform ignores most later app-side
 * changes to an existing channel.
 */
package app.backpress;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.IBinder;

import android.app.job.JobServiceEngine;

import app.scan.EventReceiver;

import com.dorsaza.app.digistatmobile.NFCDispatchActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDScannerActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SilenceActivityNFC;

public abstract class AndroidCompatHelper {
    public static void disableVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(false);
    }

    public static void hideBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    public static void clearLightColor(NotificationChannel notificationChannel) {
        // Passes 0 as the light colour; whether lights show at all is set separately through
        // enableLights or disableLights.
        notificationChannel.setLightColor(0);
    }

    public static void silenceSound(NotificationChannel notificationChannel) {
        // A null URI and null audio attributes leave the channel with no sound; setSoundUri keeps
        // a sound but also passes null attributes.
        notificationChannel.setSound(null, null);
    }

    public static NotificationChannel createChannel(String str, String str2) {
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH, the same level setHighImportance
        // applies to an existing channel.
        return new NotificationChannel(str, str2, 4);
    }

    public static NotificationChannelGroup createChannelGroup(String str, String str2) {
        return new NotificationChannelGroup(str, str2);
    }

    public static IBinder getBinder(JobServiceEngine jobServiceEngineImpl) {
        // Returns the binder through which the system reaches this job engine.
        return jobServiceEngineImpl.getBinder();
    }

    public static void dismissKeyguard(KeyguardManager keyguardManager, NFCDispatchActivity nFCDispatchActivity) {
        // The null callback means the caller gets no report of whether the keyguard was actually
        // dismissed; the SilenceActivityNFC overload behaves the same way.
        keyguardManager.requestDismissKeyguard(nFCDispatchActivity, null);
    }

    public static void dismissKeyguard(KeyguardManager keyguardManager, SilenceActivityNFC silenceActivityNFC) {
        keyguardManager.requestDismissKeyguard(silenceActivityNFC, null);
    }

    public static void setHighImportance(NotificationChannel notificationChannel) {
        notificationChannel.setImportance(4);
    }

    public static void setSoundUri(NotificationChannel notificationChannel, Uri uri) {
        notificationChannel.setSound(uri, null);
    }

    public static void registerReceiverExported(Context context, EventReceiver eventReceiver, IntentFilter intentFilter) {
        // Flag 2 is Context.RECEIVER_EXPORTED, so broadcasts from other apps can reach the
        // receiver.
        context.registerReceiver(eventReceiver, intentFilter, 2);
    }

    public static void setColorMode(Configuration configuration, int i) {
        // Writes the public field directly; the value is stored as given, with no check against
        // the colour mode masks.
        configuration.colorMode = i;
    }

    public static void registerReceiverNotExported(IDScannerActivity iDScannerActivity, EventReceiver eventReceiver, IntentFilter intentFilter) {
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED, which limits the receiver to broadcasts from
        // this app and the system; registration is done on the activity itself.
        iDScannerActivity.registerReceiver(eventReceiver, intentFilter, 4);
    }

    public static void setLockscreenPublic(NotificationChannel notificationChannel) {
        // Visibility 1 is Notification.VISIBILITY_PUBLIC, so full notification content shows on a
        // secure lock screen.
        notificationChannel.setLockscreenVisibility(1);
    }

    public static void disableLights(NotificationChannel notificationChannel) {
        notificationChannel.enableLights(false);
    }

    public static void enableLights(NotificationChannel notificationChannel) {
        notificationChannel.enableLights(true);
    }

    public static void enableVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(true);
    }

    public static void clearVibrationPattern(NotificationChannel notificationChannel) {
        // A null pattern drops any custom pattern; the vibration on/off switch is set separately
        // by enableVibration and disableVibration.
        notificationChannel.setVibrationPattern(null);
    }
}
