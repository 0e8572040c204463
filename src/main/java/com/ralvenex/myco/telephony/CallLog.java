package com.ralvenex.myco.telephony;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * A <code>CallLog</code> operation implementation.
 * <p>
 *     To request to clear the call log, the sender must call
 *     {@link CallLog#clear(Context, Callback)} or {@link CallLog#clear(Context, Callback, Handler)}.
 * </p>
 * <p>
 *     To receive the result, the receiver must filter for the call
 *     intent action {@link CallLog}<code>.ACTION_CLEAR_CALL_LOG</code>, create a
 *     {@link CallLog} request from the intent using
 *     {@link TelephonyRequest#createFromIntent(Intent)} and
 *     call {@link CallLog#sendResultClearCallLogFailed()}
 *     or {@link CallLog#sendResultClearCallLogSuccessful()}.
 * </p>
 */
public class CallLog extends TelephonyRequest {
    /**
     * The receiving side matches on this exact string through matchIntentAction, so sender and
     * receiver must change it together.
     */
    static final String ACTION_CLEAR_CALL_LOG = "com.android.dialer.action.CLEAR_CALL_LOGS";
    static final String COMPONENT_SERVICE_CLASS = "com.ralvenex.myco.telephony.AscomDialerService";


    /**
     * Builds the request intent for clear(). The result comes back through the ResultReceiver
     * stored under EXTRA_RESULT_RECEIVER, and the callback runs on the given handler's thread.
     */
    private static Intent createIntent(
            @NonNull final Callback callback,
            @NonNull  Handler handler,
             @NonNull  Context context) {

        final Intent intent = new Intent(ACTION_CLEAR_CALL_LOG);
        final Bundle extras = new Bundle();

        extras.putParcelable(EXTRA_RESULT_RECEIVER, new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // A null callback only logs, so the result is dropped instead of throwing on the
                // handler thread.
                if (callback == null) {
                    Log.e(LOG_TAG, "CallLog: callback is null");
                } else if (ResultStatus.OK == resultCode) {
                    callback.onClearCallLogSuccessful();
                } else {
                    callback.onClearCallLogFailed();
                }
            }
        });

        intent.putExtras(extras);
        // Restricting the package means only the dialer package chosen for this Android version
        // receives the request.
        intent.setPackage(PackageResolver.getTargetPackageName());
        return intent;
    }

    /**
     * Determine whether the specified string value is a clear call log intent action.
     * @param action the <code>Intent</code> action string (e.g., returned by <code>Intent.getAction()</code>)
     * @return <code>true</code> if there is an exact match, <code>false</code> otherwise.
     */
    public static boolean matchIntentAction(String action) {
        return ACTION_CLEAR_CALL_LOG.equals(action);
    }

    /**
     * Construct a <code>CallLog</code> operation.
     * @param extras the <code>Intent</code> extras (e.g., returned by <code>Intent.getExtras();</code>)
     */
    public CallLog(Bundle extras) {
    }

    /**
     * Clear the call log entries failed.
     */
    public void sendResultClearCallLogFailed() {
        sendResponseToReceiver(ResultStatus.FAILURE);
    }

    /**
     * Clear the call log entries successful.
     */
    public void sendResultClearCallLogSuccessful() {
        sendResponseToReceiver(ResultStatus.OK);
    }

    public interface Callback {
        void onClearCallLogFailed();
        void onClearCallLogSuccessful();
    }


    /**
     * Request to clear the call log.
     * @param context required to send the broadcast
     * @param callback required to get the result
     */

    public static void clear(@NonNull Context context, @NonNull Callback callback) {
        // On 12 and higher the request goes out as a plain broadcast. Below 12 it is an ordered
        // broadcast with no receiver permission. The result reaches the callback through the
        // ResultReceiver either way.
        if (PackageResolver.is12plus()) {
            // new Handler() binds to the calling thread's Looper, so this overload must be called
            // from a thread that has one.
            context.sendBroadcast(createIntent(callback, new Handler(), context));
        } else {
            context.sendOrderedBroadcast(createIntent(callback, new Handler(), context), null);
        }
    }

    /**
     * Request to clear the call log.
     * @param context required to send the broadcast
     * @param callback required to get the result
     * @param handler required to get the result
     */

    public static void clear(@NonNull Context context, @NonNull Callback callback, @NonNull Handler handler) {
        // Same routing as the two-argument overload, but the result is delivered on the supplied
        // handler.
        if (PackageResolver.is12plus()) {
            context.sendBroadcast(createIntent(callback, handler, context));
        } else {
            context.sendOrderedBroadcast(createIntent(callback, handler, context), null);
        }
    }

}
