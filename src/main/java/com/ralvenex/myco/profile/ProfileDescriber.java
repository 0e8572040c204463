/*
 * Routes each accepted element into one shared StringBuilder through a Profile append helper
 * chosen by kind. The caller owns the builder and reads the text after feeding it every element.
 */
package com.ralvenex.myco.profile;

import java.util.function.Consumer;

// "Describes" a provided profile setting or action, by group, into the given builder.
public final class ProfileDescriber implements Consumer {
    public final StringBuilder builder;
    public final int kind;

    public ProfileDescriber(StringBuilder builder, int kind) {
        this.kind = kind;
        this.builder = builder;
    }

    @Override
    public final void accept(Object param) {
        switch (kind) {
            case 0:
                Profile.appendSetting(builder, (ProfileSetting) param);
                break;
            case 1:
                Profile.appendActivateAction(builder, (ProfileAction) param);
                break;
            // Any kind other than 0 or 1 treats the element as a deactivate action; an element of
            // the wrong type throws ClassCastException at the cast.
            default:
                Profile.appendDeactivateAction(builder, (ProfileAction) param);
                break;
        }
    }
}
