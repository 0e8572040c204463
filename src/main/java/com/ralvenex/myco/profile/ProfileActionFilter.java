/*
 * Adapts six ProfileAction match helpers, spread over Profile and Profile.Builder, to one
 * Predicate. The fixed value is passed with each tested action, and kind picks the helper.
 */
package com.ralvenex.myco.profile;

import java.util.function.Predicate;

// Filters profile actions using a type code and value.
public final class ProfileActionFilter implements Predicate {
    public final int kind;
    public final int value;

    /**
     * The value comes first and the kind second, so the two int arguments are easy to swap without
     * a compile error.
     */
    public ProfileActionFilter(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final boolean test(Object param) {
        switch (kind) {
            case 0:
                return Profile.Builder.isActivateActionMatch(value, (ProfileAction) param);
            case 1:
                return Profile.Builder.isDeactivateActionMatch(value, (ProfileAction) param);
            case 2:
                return Profile.isDeactivateActionMatch(value, (ProfileAction) param);
            case 3:
                return Profile.isActivateActionMatch(value, (ProfileAction) param);
            case 4:
                return Profile.isActivateActionCodeMatch(value, (ProfileAction) param);
            // Any kind outside 0 to 4, negatives included, falls through to the deactivate action
            // code match.
            default:
                return Profile.isDeactivateActionCodeMatch(value, (ProfileAction) param);
        }
    }
}
