/*
 * Holds one shared SavedStateConfig built from DefaultSpec.DEFAULT in all five spec slots and
 * false.
 */
package savedstate;

import app.spec.DefaultSpec;

public abstract class SavedStateDefaults {

    public static final SavedStateConfig DEFAULT_CONFIG = new SavedStateConfig(
        DefaultSpec.DEFAULT, DefaultSpec.DEFAULT, DefaultSpec.DEFAULT,
        DefaultSpec.DEFAULT, DefaultSpec.DEFAULT, false
    );
}
