/*
 * Builds, at class load, a table indexed by State ordinal, mapping slot 2 to case 1 and slot 5 to
 * case 2; every other slot stays 0.
 */
package app.zentalin.ui;

import app.zentalin.model.Mode;
import app.zentalin.model.State;

// Ordinal lookup tables for switch statements over the enums.
public abstract class StateSwitchMap {
    public static final int[] $SwitchMap$app$zentalin$model$State;

    static {
        // Sized to State.values().length, so State needs at least six constants for the write to
        // slot 5.
        int[] stateOrdinals = new int[State.values().length];
        try {
            stateOrdinals[2] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            Object companion = State.Companion;
            stateOrdinals[5] = 2;
        } catch (NoSuchFieldError e2) {
        }
        int[] modeOrdinals = new int[Mode.values().length];
        try {
            modeOrdinals[1] = 1;
        } catch (NoSuchFieldError e3) {
        }
        $SwitchMap$app$zentalin$model$State = stateOrdinals;
    }
}
