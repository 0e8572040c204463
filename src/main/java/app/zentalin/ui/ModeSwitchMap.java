/*
 * Builds, at class load, a table indexed by Mode ordinal: slots 1, 2 and 0 map to switch cases 1,
 * 2 and 3, and any other slot stays 0, the default branch.
 */
package app.zentalin.ui;

import app.zentalin.model.Mode;
import app.zentalin.model.Status;

// Ordinal lookup tables for switch statements over the enums.
public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$app$zentalin$model$Mode;

    static {
        // Sized to Mode.values().length, so Mode needs at least three constants for the write to
        // slot 2.
        int[] modeOrdinals = new int[Mode.values().length];
        // Each write sits in its own try, so a NoSuchFieldError in one entry leaves that slot at 0
        // while the rest still fill.
        try {
            modeOrdinals[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            Object companion = Mode.Companion;
            modeOrdinals[2] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            Object companion = Mode.Companion;
            modeOrdinals[0] = 3;
        } catch (NoSuchFieldError e3) {
        }
        int[] statusOrdinals = new int[Status.values().length];
        try {
            statusOrdinals[1] = 1;
        } catch (NoSuchFieldError e4) {
        }
        $SwitchMap$app$zentalin$model$Mode = modeOrdinals;
    }
}
