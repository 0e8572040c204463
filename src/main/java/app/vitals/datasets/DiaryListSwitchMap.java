/*
 * Filled once at class load into an array with one slot per MediaTypeResolver constant.
 */
package app.vitals.datasets;

import state.MediaTypeResolver;

// Case labels for switches over the diary note status, indexed by ordinal.
public abstract class DiaryListSwitchMap {
    public static final int[] $SwitchMap$app$common$StatusType;

    static {
        int[] map = new int[MediaTypeResolver.values().length];
        try {
            // Ordinal 4 gives label 1, 2 gives 2, 3 gives 3, 1 gives 4 and 0 gives 5; any ordinal
            // past 4 keeps 0, which matches none of them.
            map[4] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[3] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[1] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[0] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$common$StatusType = map;
    }
}
