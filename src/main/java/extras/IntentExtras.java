package extras;

import android.content.Intent;

import com.ralvenex.myco.profile.Profile;

/**
 * Typed read (API 33) of the profile a profile change broadcast carries.
 */
public final class IntentExtras {

    private static final String EXTRA_PROFILE = "profile";

    private IntentExtras() {
    }

    public static Object getParcelable(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PROFILE, Profile.class);
    }
}
