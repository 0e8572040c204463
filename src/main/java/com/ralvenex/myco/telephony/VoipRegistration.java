package com.ralvenex.myco.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * A <code>Register</code> operation implementation.
 * <p>
 *     Register the VoIP credentials in the SIP server.
 * </p>
 * <p>
 *     To request registration, the sender can use one of the
 *     {@link #requestRegistration(Context, String, String, Callback)} methods.
 * </p>
 */
public class VoipRegistration extends TelephonyRequest {
    /**
     * Only the registration action carries credentials and a result receiver. The unregister
     * action carries neither.
     */
    private static final String ACTION_VOIP_REGISTRATION = "com.ralvenex.myco.phonesip.action.USER_SIP_CREDENTIALS";
    private static final String ACTION_UNREGISTER_VOIP = "com.ralvenex.myco.phonesip.action.UNREGISTER";
    private static final String COMPONENT_PACKAGE = "com.ralvenex.myco.phonesip";
    private static final String CHANGE_CONFIGURATION_COMPONENT_SERVICE_CLASS = COMPONENT_PACKAGE + ".VoipRegistrationService";
    /**
     * The credential extra keys are built from COMPONENT_PACKAGE. Changing that constant also
     * renames these keys, which the receiving package must match.
     */
    private static final String EXTRA_SIP_ENDPOINT_ID = COMPONENT_PACKAGE + ".extra.UserSipEndpointId";
    private static final String EXTRA_SIP_PASSWORD = COMPONENT_PACKAGE + ".extra.UserSipPassword";
    private static final String EXTRA_SIP_AUTH_ID = COMPONENT_PACKAGE + ".extra.UserSipAuthId";
    /**
     * The error code key lives in the telephony namespace, not under COMPONENT_PACKAGE. The
     * failure sender and the result reader both use this constant.
     */
    private static final String EXTRA_SIP_ERROR_CODE = "com.ralvenex.myco.telephony.SipErrorCode";

    private String mEndpointId;
    private String mPassword;
    private String mAuthId;

    /**
     * new Handler() binds the result delivery to the calling thread's Looper, so that thread must
     * have one.
     */
    private static Intent createIntent(String endpointId, String password,  @NonNull final Callback callback) {
        return createIntent(endpointId, password, callback, new Handler());
    }

    private static Intent createIntent(String endpointId, String password, @NonNull final Callback callback, @NonNull Handler handler) {
        // This overload writes endpoint ID and password only. No auth ID extra is added, so the
        // receiving constructor leaves mAuthId null.
        final Intent intent = createIntent(callback,handler);
        intent.putExtra(EXTRA_SIP_ENDPOINT_ID,endpointId);
        intent.putExtra(EXTRA_SIP_PASSWORD,password);
        return intent;
    }

    /**
     * Builds the base registration intent with the result receiver and the target package. The
     * callers add the credential extras afterwards.
     */
    private static Intent createIntent(@NonNull final Callback callback, @NonNull Handler handler) {
        final Intent intent = new Intent(ACTION_VOIP_REGISTRATION);
        final Bundle extras = new Bundle();

        extras.putParcelable(EXTRA_RESULT_RECEIVER, new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (callback == null) {
                     Log.e(LOG_TAG, "VoipRegistration: callback is null");
                } else if (ResultStatus.OK == resultCode) {
                    callback.onRegistrationSuccessful();
                    return;
                } else {
                    // The error code extra is only read on failure. getInt returns 0 when the key
                    // is absent.
                    int sipError = getSipErrorCodeFromBundle(resultData);
                    callback.onRegistrationFailed(sipError);
                }
            }
        });

        intent.putExtras(extras);
        // Registration and unregistration always target COMPONENT_PACKAGE, not the
        // version-dependent dialer package.
        intent.setPackage(COMPONENT_PACKAGE);
        return intent;
    }

    /**
     * The filter covers both the register and the unregister actions, matching matchIntentAction
     * rather than isRegistrationRequest.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_VOIP_REGISTRATION);
        intentFilter.addAction(ACTION_UNREGISTER_VOIP);
        return intentFilter;
    }

    private static int getSipErrorCodeFromBundle(@NonNull Bundle extras) {
        return extras.getInt(EXTRA_SIP_ERROR_CODE);
    }

    /**
     * Determine whether the specified string value is a Register SIP intent action.
     * @param action the <code>Intent</code> action string (e.g., returned by <code>Intent.getAction()</code>)
     * @return <code>true</code> if there is an exact match, <code>false</code> otherwise.
     */
    public static boolean isRegistrationRequest(String action) {
        // Matches only the register action, so it tells a registration apart from an unregister
        // request.
        return ACTION_VOIP_REGISTRATION.equals(action);
    }

    /**
     * Determine whether the specified string value is a Register or Unregister SIP intent action.
     * @param action the <code>Intent</code> action string (e.g., returned by <code>Intent.getAction()</code>)
     * @return <code>true</code> if there is an exact match, <code>false</code> otherwise.
     */
    public static boolean matchIntentAction(String action) {
        // Either action makes createFromIntent build a VoipRegistration.
        return ACTION_VOIP_REGISTRATION.equals(action) || ACTION_UNREGISTER_VOIP.equals(action);
    }

    public interface Callback {
        void onRegistrationFailed(int sipError);
        void onRegistrationSuccessful();
    }

    /**
     * Construct a <code>VoipRegistration</code> operation.
     * @param extras the <code>Intent</code> extras (e.g., returned by <code>Intent.getExtras();</code>)
     */
    public VoipRegistration(Bundle extras) {
        // Missing keys leave the field null. A key that is present but holds null also yields
        // null.
        if (extras.containsKey(EXTRA_SIP_ENDPOINT_ID)) {
            mEndpointId = extras.getString(EXTRA_SIP_ENDPOINT_ID);
        }

        if (extras.containsKey(EXTRA_SIP_PASSWORD)) {
            mPassword = extras.getString(EXTRA_SIP_PASSWORD);
        }

        if (extras.containsKey(EXTRA_SIP_AUTH_ID)) {
            mAuthId = extras.getString(EXTRA_SIP_AUTH_ID);
        }
    }

    /**
     * Get the authentication ID.
     * @return Authentication ID value, or <code>null</code> if not specified.
     */
    public String getAuthId() {
        return mAuthId;
    }

    /**
     * Get the user's SIP Endpoint ID.
     * @return SIP Endpoint ID value, or <code>null</code> if not specified.
     */
    public String getEndpointId() {
        return mEndpointId;
    }

    /**
     * Get the user's password.
     * @return Password value, or <code>null</code> if not specified.
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Register VoIP endpoint failed.
     * @param sipError Error code
     */
    public void sendResultRegistrationFailed(int sipError) {
        Bundle extras = new Bundle();
        // The error code travels in the result bundle, where the requester reads it through
        // getSipErrorCodeFromBundle.
        extras.putInt(EXTRA_SIP_ERROR_CODE, sipError);
        sendResponseToReceiver(ResultStatus.FAILURE, extras);
    }

    /**
     * Register VoIP endpoint successful.
     */
    public void sendResultRegistrationSuccessful() {
        // A success result carries no bundle, and the requester reads nothing from it.
        sendResponseToReceiver(ResultStatus.OK);
    }

    /**
     * All three credential fields are written even when null, so the keys are always present in
     * this intent.
     */
    private static Intent createIntent(@NonNull VoipCredentials credentials, @NonNull final Callback callback, @NonNull  Handler handler) {
        final Intent intent = createIntent(callback, handler);
        intent.putExtra(EXTRA_SIP_ENDPOINT_ID, credentials.getEndpointId());
        intent.putExtra(EXTRA_SIP_PASSWORD, credentials.getPassword());
        intent.putExtra(EXTRA_SIP_AUTH_ID, credentials.getAuthId());
        return intent;
    }

    /**
     * Helper method to send the  Registration Intent to the target.
     * Starts the registration service; if it cannot be started, the intent is sent as a broadcast.
     * @param context  required context to start the service or send the broadcast
     * @param intent  intent to send
     */
    private static void sendIntent(@NonNull Context context, @NonNull Intent intent) {

        // The copy gets the explicit service component. The original keeps only the package
        // restriction, for use in the broadcast fallback.
        final Intent targetIntent = new Intent(intent);
        targetIntent.setClassName(COMPONENT_PACKAGE, CHANGE_CONFIGURATION_COMPONENT_SERVICE_CLASS);

        // startService returns null when no matching service is found. Only in that case is the
        // intent broadcast instead.
        if (context.startService(targetIntent) == null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Request registration for the specified user credentials.
     * @param context required to start the service
     * @param credentials object containing the user's credentials
     * @param callback required to get the result
     */
    public static void requestRegistration(@NonNull Context context, @NonNull VoipCredentials credentials, @NonNull final Callback callback) {
        // new Handler() binds result delivery to the calling thread's Looper.
        sendIntent(context, createIntent(credentials, callback, new Handler()));
    }

    /**
     * Request registration for the specified user credentials.
     * @param context required to start the service
     * @param userName user name to be registered
     * @param userPassword user password to use with the userName
     * @param callback required to get the result
     */
    public static void requestRegistration(@NonNull Context context, String userName, String userPassword, @NonNull final Callback callback) {
        // This sends no auth ID. Use the VoipCredentials overloads to pass one.
        sendIntent(context, createIntent(userName, userPassword, callback));
    }

    /**
     * Request registration for the specified user credentials.
     * @param context required to start the service
     * @param userName user name to be registered
     * @param userPassword user password to use with the userName
     * @param callback required to get the result
     * @param handler required to get the result
     */
    public static void requestRegistration(@NonNull Context context, String userName, String userPassword, @NonNull final Callback callback, @NonNull Handler handler) {
        // The result is delivered on the supplied handler. No auth ID is sent.
        sendIntent(context, createIntent(userName, userPassword, callback, handler));
    }

    /**
     * Request registration for the specified user credentials.
     * @param context required to start the service
     * @param credentials object containing the user's credentials
     * @param callback required to get the result
     * @param handler required to get the result
     */
    public static void requestRegistration(@NonNull Context context, @NonNull VoipCredentials credentials, @NonNull final Callback callback, @NonNull Handler handler) {
        // The result is delivered on the supplied handler, with all three credential extras.
        sendIntent(context, createIntent(credentials, callback, handler));
    }

    /**
     * Request unregistration of the Voip endpoint.
     * @param context required context to start the service or send the broadcast
     */
    public static void unregister(@NonNull Context context) {
        // The intent carries no result receiver and no extras, so no result is reported back.
        Intent intent = new Intent(ACTION_UNREGISTER_VOIP);
        intent.setPackage(COMPONENT_PACKAGE);
        sendIntent(context, intent);
    }
}
