package app.alarm2;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * Utility class for scheduling exact alarms.
 */
public abstract class AlarmScheduler {
	/**
	 * Sets an exact alarm to trigger at the specified time, also while the device is idle.
	 * Uses `AlarmManager.ELAPSED_REALTIME_WAKEUP` to ensure the device wakes up if necessary.
	 *
	 * @param alarmManager The system AlarmManager service.
	 * @param alarmTime The time (milliseconds elapsed since boot) at which the alarm should trigger.
	 * @param pendingIntent The PendingIntent to fire when the alarm triggers.
	 */
	public static void setExactAlarm(AlarmManager alarmManager, long alarmTime, PendingIntent pendingIntent) {
		// The time base is time since boot, so alarmTime must come from
		// SystemClock.elapsedRealtime(). A System.currentTimeMillis() value fires far too late.
		// Requires API 23.
		alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
	}
}
