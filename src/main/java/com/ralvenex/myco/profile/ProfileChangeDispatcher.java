package com.ralvenex.myco.profile;

import java.util.function.Consumer;

// Dispatches profile actions or settings to the appropriate method of the profile change receiver,
// according to the kind of dispatch.
public final class ProfileChangeDispatcher implements Consumer {
    public final ProfileChangeReceiver receiver;
    public final int kind;

    public ProfileChangeDispatcher(ProfileChangeReceiver receiver, int kind) {
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public final void accept(Object param) {
        // Kind 0 activates an action, 1 applies a setting, 2 clears a setting, and any other kind
        // deactivates an action. The argument type must match the kind, or the cast throws.
        switch (kind) {
            case 0:
                receiver.performActivateActionSafely((ProfileAction) param);
                break;
            case 1:
                receiver.applySettingSafely((ProfileSetting) param);
                break;
            case 2:
                receiver.clearSettingSafely((ProfileSetting) param);
                break;
            default:
                receiver.performDeactivateActionSafely((ProfileAction) param);
                break;
        }
    }
}
