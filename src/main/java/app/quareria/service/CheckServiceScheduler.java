/*
 * Builds and validates the broadcast PendingIntent that fires DGMCheckServiceReceiver, and arms or
 * cancels it as a one-shot exact alarm. getInstance keeps one shared scheduler whose context is
 * re-attached when lost, and its default delay is set only on first creation. scheduleTask and
 * cancelTask both get the AlarmManager through SyncExceptionStore's shared instance, creating it
 * first if needed. They use the same request code and intent, so a later cancel matches the alarm
 * that an earlier schedule armed.
 */
package app.quareria.service;

import app.archive.Logger2;
import app.dialog.ContextHolderBase;
import app.error.SyncExceptionStore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorsaza.app.digistatmobile.receiver.DGMCheckServiceReceiver;
import com.dorsaza.app.digistatmobile.service.DGMService;

import alarm.AlarmScheduler;

import java.util.Locale;

public final class CheckServiceScheduler extends ContextHolderBase {

    public static CheckServiceScheduler instance;

    /**
     * Returns null, with an error logged, whenever the context is null or the receiver cannot be
     * found among the package's declared receivers.
     */
    public static PendingIntent getCheckServicePendingIntent(Context context) {

        //validate receiver is in manifest
        boolean validated = false;
        if (context != null) {

            try {
                PackageManager pm = context.getPackageManager();

                // Any exception while reading the package info or walking the receivers leaves
                // validated false, so the method returns null instead of throwing.
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
                ActivityInfo[] receivers = packageInfo.receivers;

                String rcvName = DGMCheckServiceReceiver.class.getName();

                validated = false;
                for (ActivityInfo receiver : receivers) {
                    if (receiver.name.equals(rcvName)) {
                        validated = true;
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                validated = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                validated = false;
            }
        } else {
            Logger2.warn("h", "validateReceiverInManifest: WARN: invalid context!");
        }

        if (! validated) {
            Logger2.error("c", "getCheckServicePendingIntent: FATAL ERROR! Missing receiver in manifest xml!");
            return null;
        }

        //make intent
        Intent intent = new Intent(context, DGMCheckServiceReceiver.class);
        intent.putExtra("callback_message", "check-service");
        intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        // From Android 12 a PendingIntent must state its mutability, so the newer branch passes
        // FLAG_MUTABLE and older versions pass no flags.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE) :
                PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * The delay is not reset when an existing instance is reused, so a changed delayMs survives
     * later calls.
     */
    public static CheckServiceScheduler getInstance(DGMService service) {

        if (instance == null) {
            instance = new CheckServiceScheduler(service);
            instance.instantiate();
        } else if (instance.isContextGone()) {
            instance.attachContext(service);
        }

        return instance;
    }

    public CheckServiceScheduler(Context context) {
        super(context);
    }

    public long delayMs;

    private void instantiate() {
        delayMs = 15000;
    }

    public void cancelTask() {
        Context context = getContext();
        // Creates the shared store from this scheduler's context if it does not exist yet, because
        // its context is used to reach the AlarmManager.
        if (SyncExceptionStore.instance == null) {
            SyncExceptionStore.instance = new SyncExceptionStore(context);
        }
        ContextHolderBase store = SyncExceptionStore.instance;
        PendingIntent pendingIntent = getCheckServicePendingIntent(getContext());

        boolean ret;
        if (!store.isContextGone() && pendingIntent != null) {
            // Cancels the PendingIntent itself and then the alarm registered with it, so neither
            // can fire afterwards.
            pendingIntent.cancel();
            if (store.getContext().getSystemService(Context.ALARM_SERVICE) != null) {
                ((AlarmManager) store.getContext().getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            }
            ret = true;
        } else {
            Logger2.warn("b", "unregisterExactAlarm: WARN: context or pendingIntent is null");
            ret = false;
        }
        Logger2.debug("c", "cancelTask_CheckService: ret=" + ret);
    }

    public void scheduleTask() {
        long lonDelayMs = delayMs;
        Context context = getContext();
        if (SyncExceptionStore.instance == null) {
            SyncExceptionStore.instance = new SyncExceptionStore(context);
        }
        ContextHolderBase store = SyncExceptionStore.instance;
        PendingIntent pendingIntent = getCheckServicePendingIntent(getContext());

        boolean ret;
        if (!store.isContextGone() && pendingIntent != null) {
            int sdk = Build.VERSION.SDK_INT;
            AlarmManager alarmManager = (AlarmManager) store.getContext().getSystemService(Context.ALARM_SERVICE);
            // From API 33 exact alarms need the app to be allowed to schedule them; without that,
            // nothing is armed and ret stays false.
            if (sdk < 33 || alarmManager.canScheduleExactAlarms()) {
                // trigger time rounded down to the full second
                long triggerAt = (System.currentTimeMillis() + lonDelayMs) / 1000L * 1000L;
                if (sdk < 23) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                } else if (sdk >= 23) {
                    // From API 23 the alarm is set through the helper so that it can also fire
                    // while the device is idle.
                    AlarmScheduler.setExactAndAllowWhileIdle(alarmManager, triggerAt, pendingIntent);
                }
                ret = true;
            } else {
                ret = false;
            }
        } else {
            Logger2.warn("b", "registerExactAlarm: WARN: context or pendingIntent is null");
            ret = false;
        }
        Logger2.debug("c", String.format(Locale.getDefault(), "scheduleTask_CheckService: lonDelayMs=%d, ret=%s", lonDelayMs, ret));
    }
}
