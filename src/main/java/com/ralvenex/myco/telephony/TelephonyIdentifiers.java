package com.ralvenex.myco.telephony;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>TelephonyIdentifiers</code> request implementation.
 *

 * <p> You can get a formatted Broadcast Intent using {@link TelephonyIdentifiers#createIntent(Callback,Handler, Context)}
 *     where the application implements an {@link Callback} to get informed about the result after the
 *     Broadcast Intent has been processed.
 *     Alternatively, call {@link TelephonyIdentifiers#getAll(Context, Callback)} to get the identifiers directly.
 * </p>
 * <p>
 *     To receive the result, the receiver must filter for the
 *     intent action {@link TelephonyIdentifiers}<code>.ACTION_GET_TELEPHONY_IDENTIFIERS</code>, create a
 *     {@link TelephonyIdentifiers} request from the intent using
 *     {@link TelephonyRequest#createFromIntent(Intent)} and
 *     call {@link TelephonyIdentifiers#sendResultGetAllSuccessful(List)}
 *     or {@link TelephonyIdentifiers#sendResultGetAllFailed()}.
 * </p>
 */
public class TelephonyIdentifiers extends TelephonyRequest {
    /**
     * The receiving side matches on this exact string through matchIntentAction.
     */
    static final String ACTION_GET_TELEPHONY_IDENTIFIERS = "com.android.dialer.action.GET_TELEPHONY_IDENTIFIERS";

    // Name of the extra which indicates the telephony identifier list in a result.
    private static final String EXTRA_TELEPHONY_IDENTIFIERS_LIST = "com.ralvenex.myco.telephony.telephonyIdentifiersList";
    public static final String COMPONENT_SERVICE_CLASS = "com.ralvenex.myco.telephony.AscomDialerService";

    /**
     * <p>Returns an Intent for getting the current telephony identifiers from the Dialer.
     * The passed callback is used to notify the caller about success or failure, the
     * related context is required to send the corresponding broadcast Intent.
     * @param callback the Callback object with results
     * @param handler  the {@link Handler} on which the result is delivered
     * @param context    the caller's {@link Context}
     * @return an Intent for getting the current telephony identifiers from the Dialer.
     */

    public static Intent createIntent(@NonNull final Callback callback, @NonNull Handler handler, @NonNull Context context) {
        // Public so that a caller can send the intent itself. The result arrives through the
        // embedded ResultReceiver on the given handler's thread.
        final Intent intent = new Intent(ACTION_GET_TELEPHONY_IDENTIFIERS);
        final Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_RESULT_RECEIVER, new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (callback == null) {
                    // A null callback only logs, and the result is dropped.
                    Log.e(LOG_TAG, "TelephonyIdentifiers: callback is null");
                } else if (ResultStatus.OK == resultCode) {
                    // The list can be null if the receiver answered OK without the list extra. The
                    // callback then receives null.
                    List<TelephonyIdentifier> identifierList = getTelephonyIdentifierList(resultData);

                    callback.onGetTelephonyIdentifiersSuccessful(identifierList);
                    return;
                } else {
                    // Any code other than OK is treated as a failure, and no payload is read.
                    callback.onGetTelephonyIdentifiersFailed();
                }
            }
        });

        intent.putExtras(extras);
        // The target package depends on the Android version. It is the same resolution that
        // CallLog and Dtmf use.
        intent.setPackage(PackageResolver.getTargetPackageName());

        return intent;
    }

    /**
     * Request all telephony identifiers
     * @param context required context to send the broadcast
     * @param callback required to get the result
     */
    @RequiresPermission(value = Manifest.permission.READ_PHONE_STATE)
    public static void getAll(@NonNull Context context,  @NonNull Callback callback) {
        // Unlike CallLog.clear, this is a plain broadcast on every Android version. new Handler()
        // needs a Looper on the calling thread.
        context.sendBroadcast(createIntent(callback,new Handler(), context));
    }

    /**
     * Request all telephony identifiers
     * @param context required context to send the broadcast
     * @param callback required to get the result
     * @param handler required to get the result
     */
    @RequiresPermission(value = Manifest.permission.READ_PHONE_STATE)
    public static void getAll(@NonNull Context context,  @NonNull Callback callback, @NonNull Handler handler) {
        // The result is delivered on the supplied handler instead of the calling thread.
        context.sendBroadcast(createIntent(callback,handler, context));
    }

    private static List<TelephonyIdentifier> getTelephonyIdentifierList( @NonNull Bundle extras) {
        // The class loader must be set before unparceling. Otherwise the bundle cannot resolve
        // TelephonyIdentifier from its default loader.
        extras.setClassLoader(TelephonyIdentifier.class.getClassLoader());
        return extras.getParcelableArrayList(EXTRA_TELEPHONY_IDENTIFIERS_LIST);
    }

    /**
     * Determine whether the specified string value is a get telephony identifiers intent action.
     * @param action the <code>Intent</code> action string (e.g., returned by <code>Intent.getAction()</code>)
     * @return <code>true</code> if there is an exact match, <code>false</code> otherwise.
     */
    public static boolean matchIntentAction(String action) {
        return ACTION_GET_TELEPHONY_IDENTIFIERS.equals(action);
    }

    public interface Callback {
        void onGetTelephonyIdentifiersSuccessful(List<TelephonyIdentifier> identifierList);
        void onGetTelephonyIdentifiersFailed();
    }

    /**
     * Construct a <code>TelephonyIdentifiers</code> operation.
     * @param extras the <code>Intent</code> extras (e.g., returned by <code>Intent.getExtras();</code>)
     */
    public TelephonyIdentifiers(Bundle extras) {
    }



    /**
     * Return failed
     */
    public void sendResultGetAllFailed() {
        sendResponseToReceiver(ResultStatus.FAILURE);
    }

    /**
     * All telephony identifiers found
     *
     * @param identifierList list of found telephony identifiers
     */

    public void sendResultGetAllSuccessful(@NonNull List<TelephonyIdentifier> identifierList) {
        Bundle extras = new Bundle();
        // putParcelableArrayList takes an ArrayList, so any List implementation is copied into one
        // first. Later changes to the caller's list therefore do not reach the bundle.
        extras.putParcelableArrayList(EXTRA_TELEPHONY_IDENTIFIERS_LIST, new ArrayList<>(identifierList));
        sendResponseToReceiver(ResultStatus.OK, extras);
    }

}
