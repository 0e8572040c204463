package com.ralvenex.myco.profile;

import java.util.function.Supplier;

// Supplies either the action code or action data from a provided profile action.
public final class ProfileActionValueSupplier implements Supplier {
    public final ProfileAction action;
    public final int kind;

    /**
     * Argument order is kind then action, unlike ProfileSettingValueSupplier.
     */
    public ProfileActionValueSupplier(int kind, ProfileAction action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final Object get() {
        // Kind 0 supplies the action code (the key side of ProfileData), and any other kind
        // supplies the data.
        switch (kind) {
            case 0:
                return ProfileAction.actionCodeOf(action);
            default:
                return ProfileAction.dataOf(action);
        }
    }
}
