package com.ralvenex.myco.supervision;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Supervision monitoring helper.
 *
 * <p>Sends broadcasts to the supervisor application to start or stop the supervision of the calling application.
 * Results of the request are received through an optional {@link ResultCallback}.
 */
public final class SupervisionMonitor
{
	/**
	 * Only receivers holding this permission get the start and stop broadcasts.
	 */
	private static final String SUPERVISE_APP_PERMISSION = "com.ralvenex.myco.permission.SUPERVISE_APP";

	private SupervisionMonitor()
	{
	}

	/**
	 * Start monitoring, which allows the supervisor application to acknowledge this application supervision setup.
	 *
	 * @param context the context whose package requests monitoring
	 * @param resultCallback optional callback that will handle acknowledgement
	 *
	 * @see Context#getApplicationContext
	 */
	public static void startMonitoring(@NonNull Context context, @Nullable ResultCallback resultCallback)
	{
		// A null handler means the callback runs on the main looper.
		startMonitoring(context, resultCallback, null);
	}

	/**
	 * Stop monitoring, which allows the supervisor application to acknowledge this application supervision release.
	 *
	 * @param context the context whose package requests monitoring to stop
	 * @param resultCallback optional callback that will handle acknowledgement
	 *
	 * @see Context#getApplicationContext
	 */
	public static void stopMonitoring(@NonNull Context context, @Nullable ResultCallback resultCallback)
	{
		// A null handler means the callback runs on the main looper.
		stopMonitoring(context, resultCallback, null);
	}

	/**
	 * Sends to the supervisor an intent to start supervision monitoring.
	 *
	 * @param context the context whose package requests monitoring
	 * @param resultCallback callbacks which will be called when receiving messages from the supervisor
	 * @param handler if not null, the callbacks are executed by this handler. If it equals to null, a new handler is
	 * instantiated with getMainLooper() looper.
	 *
	 * @see SupervisionIntent#createStartMonitorIntent
	 */
	public static void startMonitoring(@NonNull Context context, @Nullable ResultCallback resultCallback,
									   @Nullable Handler handler)
	{
		// sendBroadcast returns at once, and the result arrives later through the callback. If no
		// permitted receiver gets the broadcast, the callback is never called. The caller is
		// identified by its own package name.
		context.sendBroadcast(
				SupervisionIntent.createStartMonitorIntent(context.getPackageName(), resultCallback, handler),
				SUPERVISE_APP_PERMISSION);
	}

	/**
	 * Sends to the supervisor an intent to stop supervision monitoring.
	 *
	 * @param context the context whose package requests monitoring to stop
	 * @param resultCallback callbacks which will be called when receiving messages from the supervisor
	 * @param handler if not null, the callbacks are executed by this handler. If it equals to null, a new handler is
	 * instantiated with getMainLooper() looper.
	 *
	 * @see SupervisionIntent#createStopMonitorIntent
	 */
	public static void stopMonitoring(@NonNull Context context, @Nullable ResultCallback resultCallback,
									  @Nullable Handler handler)
	{
		// Same as start. Success is reported through onStopped, and start failures have no stop
		// counterpart.
		context.sendBroadcast(
				SupervisionIntent.createStopMonitorIntent(context.getPackageName(), resultCallback, handler),
				SUPERVISE_APP_PERMISSION);
	}

	/**
	 * Receiver callbacks for supervision monitoring. They signal either a success or a failure from the supervisor.
	 */
	public interface ResultCallback
	{
		/**
		 * The start of the supervision failed
		 */
		void onStartFailed();

		/**
		 * The start was successful, the supervision just opened
		 */
		void onStarted();

		/**
		 * The supervision just stopped
		 */
		void onStopped();
	}
}
