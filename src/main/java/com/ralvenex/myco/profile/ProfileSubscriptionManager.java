package com.ralvenex.myco.profile;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvenex.myco.support.AscomSupport;

import compat.ParcelExtras;

/**
 * Used by applications to know what is happening with the activated profiles.
 *
 * <p>Two primary functions are available, both supported only on Android API 33+ with a support
 * API level of 10+.</p>
 *
 * <p>First, get the active profile at a current point in time, using
 * {@link #getActiveProfile(ProfileReceiver)}.</p>
 *
 * <p>Second, receive messages when the active profile changes, from anywhere in the system.
 * Register a profile receiver by calling {@link #registerProfileReceiver(ProfileChangeReceiver)},
 * and unregister by calling {@link #unregisterProfileReceiver(ProfileChangeReceiver)}. Multiple
 * receivers may be registered or unregistered.</p>
 *
 * @see ProfileChangeReceiver
 */
@SuppressWarnings("unused") // public API
public final class ProfileSubscriptionManager {
    static final String LOG_TAG = "Profile";

    private final Context mContext;

    // Returns extra with Profile
    // Requires permission
    static final String ACTION_PROFILE_CHANGED = "com.ralvenex.myco.profile.action" +
            ".PROFILE_CHANGED";

    static final String EXTRA_PROFILE_STATE = "state";
    static final String EXTRA_PROFILE = "profile";

    static final String PERMISSION_BROADCAST_PROFILE_CHANGED = "com.ralvenex.myco.permission" +
            ".BROADCAST_PROFILE_CHANGE";

    private static final String PROFILE_MANAGER_PACKAGE = "com.ralvenex.myco.settings";

    // Send to profile manager using profile package name explicitly
    static final String ACTION_GET_ACTIVE_PROFILE = "com.ralvenex.myco.profile.action" +
            ".GET_ACTIVE_PROFILE";

    // A result receiver to get the active profile
    static final String EXTRA_ACTIVE_PROFILE_RESULT_RECEIVER = "active_profile_result_receiver";

    /**
     * For receiving results from active profile request.
     */
    public interface ProfileReceiver {

        /**
         * Handles the profile result returned.
         *
         * @param profile Result of profile requested, or null if no profile active.
         */
        void onGetProfile(@Nullable Profile profile);
    }

    /**
     * Receiver for active profile queries.
     */
    @TargetApi(33)
    public static final class ActiveProfileResultReceiver extends ResultReceiver {

        private final ProfileReceiver mProfileReceiver;

        public ActiveProfileResultReceiver(@NonNull Handler handler, @NonNull ProfileReceiver
                profileReceiver) {
            super(handler);
            this.mProfileReceiver = profileReceiver;
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            try {
                // Result codes follow deliverActiveProfile: 0 means no active profile, 1 means a
                // profile is in the bundle.
                if (resultCode == 0) {
                    mProfileReceiver.onGetProfile(null);
                } else if (resultCode == 1) {
                    // Set the class loader before unparcelling so the Bundle can recreate a
                    // Profile.
                    resultData.setClassLoader(Profile.class.getClassLoader());
                    Profile profile = (Profile) ParcelExtras.getProfile(resultData);
                    mProfileReceiver.onGetProfile(profile);
                } else {
                    Log.w(LOG_TAG, "Received unknown result code: " + resultCode);
                    mProfileReceiver.onGetProfile(null);
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Uncaught exception in ProfileReceiver", ex);
            }
        }
    }

    public ProfileSubscriptionManager(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Build an intent that can be sent to broadcast the activation of a profile.
     */
    @NonNull
    public static Intent getProfileActivatedIntent(@NonNull Profile profile) {
        return getProfileChangeIntent(profile, true);
    }

    private static Intent getProfileChangeIntent(@NonNull Profile profile, boolean enabled) {
        Intent intent = new Intent(ACTION_PROFILE_CHANGED);
        // Also delivers to receivers in packages that are in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The cast picks the Parcelable overload of putExtra.
        intent.putExtra(EXTRA_PROFILE, (Parcelable) profile);
        // State extra is 1 for activation, 0 for deactivation.
        intent.putExtra(EXTRA_PROFILE_STATE, enabled ? 1 : 0);
        return intent;
    }

    /**
     * Build an intent that can be sent to broadcast the deactivation of a profile.
     */
    @NonNull
    public static Intent getProfileDeactivatedIntent(@NonNull Profile profile) {
        return getProfileChangeIntent(profile, false);
    }

    /**
     * Sends the given profile to the result receiver of the request intent. Logs a warning if the
     * request has no result receiver.
     */
    @TargetApi(33)
    public void deliverActiveProfile(@NonNull Intent response, @Nullable Profile profile) {
        ResultReceiver resultReceiver = (ResultReceiver) ParcelExtras.getResultReceiver(response);
        if (resultReceiver != null) {
            Bundle extras = new Bundle();
            if (profile != null) {
                extras.putParcelable(EXTRA_PROFILE, profile);
            }
            // The code tells the receiver whether to read a profile: 1 when one was added, 0 when
            // none.
            resultReceiver.send(profile != null ? 1 : 0, extras);
        } else {
            Log.w(LOG_TAG, "No result receiver in request.");
        }
    }

    /**
     * Requests the active profile, delivered to the given receiver on the main looper.
     */
    public void getActiveProfile(@NonNull ProfileReceiver receiver) {
        getActiveProfile(receiver, null);
    }

    public boolean registerProfileReceiver(@NonNull ProfileChangeReceiver profileChangeReceiver) {
        return registerProfileReceiver(profileChangeReceiver, null);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. Ignoring it
     * makes repeated or unmatched calls harmless.
     */
    public void unregisterProfileReceiver(@NonNull ProfileChangeReceiver profileChangeReceiver) {
        try {
            mContext.unregisterReceiver(profileChangeReceiver);
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Requests the active profile.
     *
     * <p>The result is delivered on the provided {@link Handler}, or on the main looper if
     * not supplied.</p>
     */
    public void getActiveProfile(@NonNull ProfileReceiver receiver, @Nullable Handler handler) {
        Intent intent = new Intent(ACTION_GET_ACTIVE_PROFILE);
        // Explicit package, so only the profile manager receives the request.
        intent.setPackage(PROFILE_MANAGER_PACKAGE);
        Handler resultHandler;
        if (handler != null) {
            resultHandler = handler;
        } else {
            resultHandler = new Handler(Looper.getMainLooper());
        }
        // Requires API 33 and support API level 10 or higher. Otherwise the receiver still gets
        // null, posted to the handler rather than called inside this method. In the supported
        // path, the receiver runs only if a reply is sent.
        if (Build.VERSION.SDK_INT >= 33 && AscomSupport.Api.getLevel(mContext) >= 10) {
            intent.putExtra(EXTRA_ACTIVE_PROFILE_RESULT_RECEIVER, new
                    ActiveProfileResultReceiver(resultHandler, receiver));
            // Only receivers holding this permission get the request.
            mContext.sendBroadcast(intent, PERMISSION_BROADCAST_PROFILE_CHANGED);
        } else {
            // Not supported: deliver an empty result
            resultHandler.post(() -> receiver.onGetProfile(null));
        }
    }

    /**
     * Registers a profile change receiver, which will receive signals when profiles are enabled
     * or disabled. Use {@link #unregisterProfileReceiver(ProfileChangeReceiver)} to unregister.
     *
     * @param profileChangeReceiver Receiver that handles profile changes.
     * @param handler For handling the receiver callback methods, or {@code null}, for main looper.
     * @return If successful.
     */
    public boolean registerProfileReceiver(@NonNull ProfileChangeReceiver
            profileChangeReceiver, @Nullable Handler handler) {
        // Same gate as getActiveProfile. When unsupported nothing is registered, and a later
        // unregister is still harmless.
        if (Build.VERSION.SDK_INT < 33 || AscomSupport.Api.getLevel(mContext) < 10) {
            // Not supported: do not register
            return false;
        }
        IntentFilter intentFilter = new IntentFilter(ACTION_PROFILE_CHANGED);
        mContext.registerReceiver(profileChangeReceiver, intentFilter, PERMISSION_BROADCAST_PROFILE_CHANGED, handler,
                Context.RECEIVER_EXPORTED);
        return true;
    }
}
