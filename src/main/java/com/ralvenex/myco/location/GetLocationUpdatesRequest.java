package com.ralvenex.myco.location;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Register and unregister message sent by LocationSubscriptionManager. The receiving side rebuilds
 * it from the intent extras.
 */
class GetLocationUpdatesRequest {

    static final String ACTION_GET_LOCATION_UPDATES = "com.ralvenex.myco.location.action.GET_LOCATION_UPDATES";
    private static final String EXTRA_SHOULD_REGISTER ="com.ralvenex.myco.location.extras.SHOULD_REGISTER";
    private static final String EXTRA_PACKAGE_NAME =  "com.ralvenex.myco.location.extras.PACKAGE_NAME";

    private final boolean mShouldRegister;
    private final String mPackageName;

    /**
     * Creates the request intent.
     * @param shouldRegister true if registering, false if unregistering.
     * @param packageName package name of client.
     */
    public static Intent createIntent(boolean shouldRegister, @NonNull String packageName) {
        final Intent intent = new Intent(ACTION_GET_LOCATION_UPDATES);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Above API level 29 the broadcast is sent explicitly to the location manager package.
            intent.setPackage(LocationManager.LOCATION_MANAGER_PACKAGE);
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_SHOULD_REGISTER, shouldRegister);
        bundle.putString(EXTRA_PACKAGE_NAME, packageName);
        // The bundle's keys are copied into the intent extras, where the Bundle constructor reads
        // them back.
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Unparcels a GetLocationUpdatesRequest Bundle.
     * @param bundle Bundle containing the data members of the GetLocationUpdatesRequest.
     */
    public GetLocationUpdatesRequest(@NonNull Bundle bundle) {
        // A missing flag reads as register, and a missing or null package name reads as an empty
        // string, so getPackageName never returns null.
        mShouldRegister = bundle.getBoolean(EXTRA_SHOULD_REGISTER, true);
        mPackageName = bundle.getString(EXTRA_PACKAGE_NAME, "");
    }

    /**
     * @return The Package Name.
     */
    @NonNull
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Returns true if registering, false if unregistering. The default value is true.
     * @return true or false.
     */
    public boolean getShouldRegister() {
        return mShouldRegister;
    }
}
