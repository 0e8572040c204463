package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * Sets the service's wall-clock alarms, such as the reconnect, so that they fire in Doze too.
 */
public final class AlarmScheduler {
    private AlarmScheduler() {
    }

    /**
     * Sets an exact RTC_WAKEUP alarm at triggerTime, in milliseconds of System.currentTimeMillis().
     */
    public static void setExactAndAllowWhileIdle(AlarmManager alarmManager, long triggerTime, PendingIntent pendingIntent) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }
}
