/*
 * Base broadcast receiver that unpacks a Profile from a profile-changed broadcast and dispatches
 * it to subclass hooks. onReceive checks the action, requires Android 13 or later, and reads the
 * profile from the extras. It holds the profile and context in fields only while dispatching, then
 * clears them. State 1 runs the activate actions and then applies the settings; state 0 clears the
 * settings and then runs the deactivate actions. Every hook call is wrapped so that an exception
 * is logged and the remaining items are still processed.
 */
package com.ralvenex.myco.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import extras.IntentExtras;

public abstract class ProfileChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "Profile";

    /**
     * Catching Exception lets the surrounding forEach go on to the next setting; an Error still
     * propagates.
     */
    void applySettingSafely(@NonNull final ProfileSetting point) {
        try {
            onApplySetting(point);
        }
        catch (Exception ex) {
            Log.e(TAG, "Uncaught exception in onApplySetting", ex);
        }
    }

    void clearSettingSafely(@NonNull final ProfileSetting setting) {
        try {
            onClearSetting(setting);
        }
        catch (Exception ex) {
            Log.e(TAG, "Uncaught exception in onClearSetting", ex);
        }
    }

    /**
     * Activate and deactivate actions both reach the same onPerformAction hook.
     */
    void performActivateActionSafely(@NonNull final ProfileAction action) {
        try {
            onPerformAction(action);
        }
        catch (Exception ex) {
            Log.e(TAG, "Uncaught exception in onPreformAction", ex);
        }
    }

    void performDeactivateActionSafely(@NonNull final ProfileAction action) {
        try {
            onPerformAction(action);
        }
        catch (Exception ex) {
            Log.e(TAG, "Uncaught exception in onPerformAction", ex);
        }
    }

    /**
     * mContext and mProfile are non-null only during dispatch inside onReceive; the getters throw
     * IllegalStateException at any other time.
     */
    private Context mContext;

    private Profile mProfile;

    @NonNull
    public Context getContext() {
        if (mContext == null) {
            throw new IllegalStateException("Context is only available during a broadcast.");
        }
        return mContext;
    }

    @NonNull
    public Profile getProfile() {
        if (mProfile == null) {
            throw new IllegalStateException("Profile is only available during a broadcast.");
        }
        return mProfile;
    }

    /**
     * Overrides must call super, or the default actions and settings for this profile are not
     * dispatched.
     */
    @CallSuper
    public void onActivateProfile(@NonNull final Profile profile) {
        profile.getActivateActions().forEach(a -> performActivateActionSafely(a));
        profile.getSettings().forEach(s -> applySettingSafely(s));
    }

    /**
     * Mirrors activation in reverse: settings are cleared first, then the deactivate actions run.
     */
    @CallSuper
    public void onDeactivateProfile(@NonNull final Profile profile) {
        profile.getSettings().forEach(s -> clearSettingSafely(s));
        profile.getDeactivateActions().forEach(a -> performDeactivateActionSafely(a));
    }

    @Override
    public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        if (!"com.ralvenex.myco.profile.action.PROFILE_CHANGED".equals(intent.getAction())) {
            Log.w(TAG, "Received unknown broadcast action: " + intent.getAction());
            return;
        }

        // Below API 33 (TIRAMISU) the broadcast is logged and dropped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.w(TAG, "Profiles are not supported.");
            return;
        }

        mProfile = (Profile) IntentExtras.getParcelable(intent);
        // Returning here leaves both fields null, so the getters keep throwing.
        if (mProfile == null) {
            Log.w(TAG, "No profile attached to broadcast. Ignoring.");
            return;
        }

        // The context is set only after a profile was found, just before the hooks run.
        mContext = context;

        // A missing "state" extra defaults to -1, which falls to the default branch and is only
        // logged.
        int profileState = intent.getIntExtra("state", -1);
        switch (profileState) {
            case 1:
                onActivateProfile(mProfile);
                break;

            case 0:
                onDeactivateProfile(mProfile);
                break;

            default:
                Log.w(TAG, "Unknown profile state: " + profileState);
        }

        // Both fields are reset after dispatch so getContext() and getProfile() fail outside a
        // broadcast.
        mProfile = null;
        mContext = null;
    }

    /**
     * Called when a setting should be applied.
     * <p>
     * Subclasses must implement this to determine which settings can be applied.
     *
     * @param point Key/value pair for a configuration point.
     */
    public abstract void onApplySetting(@NonNull final ProfileSetting point);

    /**
     * Called when a setting should be cleared.
     * <p>
     * Subclasses must implement this to determine which settings can be cleared.
     *
     * @param point Key to a configuration point.
     */
    public abstract void onClearSetting(@NonNull final ProfileSetting point);


    /**
     * Called when an action is taken.
     * <p>
     * Subclasses must implement this to take required actions.
     *
     * @param action The action from {@link ProfileAction.Action} to be taken.
     */
    public abstract void onPerformAction(@NonNull final ProfileAction action);
}
