package com.ralvenex.myco.supervision;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Intents exchanged between the supervisor application and applications that request supervision monitoring.
 *
 * <p><strong>CAUTION: this is an internal SDK class, not intended for use by 3rd party applications.</strong>
 *
 * @hide
 */
final class SupervisionIntent
{
	/**
	 * The supervisor sends these codes and the client receives them, both through this class.
	 * Changing a value breaks apps built against the old one.
	 */
	private static final int MONITORING_RESULT_CODE_STARTED = 100;
	private static final int MONITORING_RESULT_CODE_START_FAILED = 101;
	private static final int MONITORING_RESULT_CODE_STOPPED = 102;

	/**
	 * The start and stop intents are addressed only to this package.
	 */
	private static final String SUPERVISOR_PACKAGE = "com.ralvenex.myco.supervisor"; // Fixed Supervisor package name
	static final String ACTION_SUPERVISION_MONITOR_START = "com.ralvenex.myco.supervision.action.MONITOR_START";
	static final String ACTION_SUPERVISION_MONITOR_STOP = "com.ralvenex.myco.supervision.action.MONITOR_STOP";
	/**
	 * Extra keys are read by the supervisor, so renaming them breaks the exchange.
	 */
	static final String EXTRA_PACKAGE_NAME = "package";
	static final String EXTRA_RESULT_RECEIVER = "result";

	private SupervisionIntent()
	{
	}

	/**
	 * Supervisor application sends results back through a ResultReceiver. This class is designed to operate the receiver
	 * and hand over the results to a callback.
	 *
	 * @see Handler
	 */
	public static class MonitoringResultReceiver extends ResultReceiver
	{
		private final SupervisionMonitor.ResultCallback mResultCallback;

		/**
		 * Instantiate a monitoring receiver, with the specified handler and the callback supports.
		 *
		 * @param handler an handler of callbacks
		 * @param resultCallback the callback that will handle the reply
		 */
		public MonitoringResultReceiver(@NonNull Handler handler,
										@NonNull SupervisionMonitor.ResultCallback resultCallback)
		{
			// Results are delivered on this handler's thread.
			super(handler);
			mResultCallback = resultCallback;
		}

		/**
		 * This will be called by the result receiver handler when Supervisor reply with the result code.
		 *
		 * @param resultCode one of the monitoring result codes; other codes are ignored
		 * @param resultData ignored
		 */
		@SuppressWarnings("SwitchStatementWithoutDefaultBranch") @Override public void onReceiveResult(int resultCode,
																										  Bundle resultData)
		{
			// Unknown codes are dropped, so a client ignores codes it does not know.
			switch(resultCode){
				case MONITORING_RESULT_CODE_STARTED:
					mResultCallback.onStarted();
					break;
				case MONITORING_RESULT_CODE_START_FAILED:
					mResultCallback.onStartFailed();
					break;
				case MONITORING_RESULT_CODE_STOPPED:
					mResultCallback.onStopped();
					break;
				default: // Nothing to do
			}
		}
	}

	/**
	 * Creates an Intent which will start supervision monitoring.
	 *
	 * @param packageName the client application package name which requests monitoring
	 * @param resultCallback optional callback receiving the result of the request
	 * @param handler if not null, the callback is executed by this handler. If it equals to null, a new handler is
	 * instantiated with getMainLooper() looper.
	 *
	 * @return an intent which will start supervision monitoring
	 */
	public static Intent createStartMonitorIntent(@NonNull String packageName,
												  @Nullable SupervisionMonitor.ResultCallback resultCallback,
												  @Nullable Handler handler)
	{
		Intent intent = new Intent(ACTION_SUPERVISION_MONITOR_START);
		// Without a package the broadcast could reach any receiver holding the permission.
		intent.setPackage(SUPERVISOR_PACKAGE);
		intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
		// With no callback no receiver extra is added, and the supervisor's sendResult then does
		// nothing.
		if(resultCallback!=null){
			// Reply to the provided Handler if defined, or to the main looper otherwise
			ResultReceiver resultReceiver = new MonitoringResultReceiver(
					handler==null ? new Handler(Looper.getMainLooper()) : handler, resultCallback);
			// The receiver is parcelled into the intent. When the supervisor calls send(), the
			// result comes back into this process through the handler.
			intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
		}
		return intent;
	}

	/**
	 * Creates an Intent which will stop supervision monitoring.
	 *
	 * @param packageName the client application package name which requests monitoring
	 * @param resultCallback optional callback receiving the result of the request
	 * @param handler if not null, the callback is executed by this handler. If it equals to null, a new handler is
	 * instantiated with getMainLooper() looper.
	 *
	 * @return an intent which will stop supervision monitoring
	 */
	public static Intent createStopMonitorIntent(@NonNull String packageName,
												 @Nullable SupervisionMonitor.ResultCallback resultCallback,
												 @Nullable Handler handler)
	{
		Intent intent = new Intent(ACTION_SUPERVISION_MONITOR_STOP);
		intent.setPackage(SUPERVISOR_PACKAGE);
		intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
		if(resultCallback!=null){
			// Reply to provided Handler or to the main looper otherwise
			ResultReceiver resultReceiver = new MonitoringResultReceiver(
					handler==null ? new Handler(Looper.getMainLooper()) : handler, resultCallback);
			intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
		}
		return intent;
	}

	/**
	 * Gets the client application package name
	 *
	 * @param intent either an intent with action ACTION_SUPERVISION_MONITOR_START or
	 * ACTION_SUPERVISION_MONITOR_STOP
	 *
	 * @return the client application package name
	 */
	public static String getPackageName(@NonNull Intent intent)
	{
		// Returns null if the intent carries no package extra.
		return intent.getStringExtra(EXTRA_PACKAGE_NAME);
	}

	/**
	 * Sends result back to the caller using a ResultReceiver.
	 *
	 * @param intent either an intent with action ACTION_SUPERVISION_MONITOR_START or
	 * ACTION_SUPERVISION_MONITOR_STOP
	 * @param resultCode one of the monitoring result codes
	 *
	 * @see ResultReceiver#send
	 * @see ResultReceiver#onReceiveResult
	 */
	private static void sendResult(@NonNull Intent intent, int resultCode)
	{
		// Throws NullPointerException if the intent has no extras at all. If extras exist but no
		// receiver is among them, nothing is sent.
		final ResultReceiver resultReceiver = (ResultReceiver) Objects.requireNonNull(intent.getExtras()).get(EXTRA_RESULT_RECEIVER);
		if(resultReceiver!=null){
			// Result data is always null, and onReceiveResult ignores it.
			resultReceiver.send(resultCode, null);
		}
	}

	/**
	 * Sends a supervision monitor result 'start failed' to the caller using a ResultReceiver.
	 *
	 * @param intent the intent which will start supervision monitoring
	 *
	 * @see #sendResult
	 */
	public static void sendResultMonitorStartFailed(@NonNull Intent intent)
	{
		sendResult(intent, MONITORING_RESULT_CODE_START_FAILED);
	}

	/**
	 * Sends a supervision monitor result 'start successful' to the caller using a ResultReceiver.
	 *
	 * @param intent the intent which will start supervision monitoring
	 *
	 * @see #sendResult
	 */
	public static void sendResultMonitorStarted(@NonNull Intent intent)
	{
		sendResult(intent, MONITORING_RESULT_CODE_STARTED);
	}

	/**
	 * Sends a supervision monitor result 'stop successful' to the caller using a ResultReceiver.
	 *
	 * @param intent the intent which will stop supervision monitoring
	 *
	 * @see #sendResult
	 */
	public static void sendResultMonitorStopped(@NonNull Intent intent)
	{
		sendResult(intent, MONITORING_RESULT_CODE_STOPPED);
	}
}
