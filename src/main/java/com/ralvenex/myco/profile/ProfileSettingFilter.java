/*
 * Wraps two key match helpers, on Profile.Builder for kind 0 and on Profile for any other kind, as
 * a Predicate testing each ProfileSetting against a fixed key.
 */
package com.ralvenex.myco.profile;

import java.util.function.Predicate;

// Filters profile settings using a key string.
public final class ProfileSettingFilter implements Predicate {
    public final String key;
    public final int kind;

    public ProfileSettingFilter(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final boolean test(Object param) {
        switch (kind) {
            case 0:
                return Profile.Builder.isSettingKeyMatch(key, (ProfileSetting) param);
            default:
                return Profile.isSettingKeyMatch(key, (ProfileSetting) param);
        }
    }
}
