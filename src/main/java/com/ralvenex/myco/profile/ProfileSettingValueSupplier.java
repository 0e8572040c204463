package com.ralvenex.myco.profile;

import java.util.function.Supplier;

// Supplies either the setting key or setting value from a provided profile setting.
public final class ProfileSettingValueSupplier implements Supplier {
    public final ProfileSetting setting;
    public final int kind;

    public ProfileSettingValueSupplier(ProfileSetting setting, int kind) {
        this.kind = kind;
        this.setting = setting;
    }

    @Override
    public final Object get() {
        // Kind 0 supplies the key and any other kind the value. getValue passes 0 and 1.
        switch (kind) {
            case 0:
                return ProfileSetting.extractKey(setting);
            default:
                return ProfileSetting.extractValue(setting);
        }
    }
}
