package compat;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.ralvenex.myco.profile.Profile;

/**
 * Typed reads (API 33) of the parcelable extras that profile requests and results carry.
 */
public final class ParcelExtras {

    private static final String EXTRA_PROFILE = "profile";
    private static final String EXTRA_ACTIVE_PROFILE_RESULT_RECEIVER = "active_profile_result_receiver";

    private ParcelExtras() {
    }

    public static Object getProfile(Bundle resultData) {
        return resultData.getParcelable(EXTRA_PROFILE, Profile.class);
    }

    public static Object getResultReceiver(Intent request) {
        return request.getParcelableExtra(EXTRA_ACTIVE_PROFILE_RESULT_RECEIVER, ResultReceiver.class);
    }
}
