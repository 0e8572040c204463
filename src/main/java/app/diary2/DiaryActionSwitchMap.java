/*
 * Builds, once at class load, a table with one slot per MediaTypeResolver constant.
 */
package app.diary2;

import state.MediaTypeResolver;

// Case labels for switches over the note status, indexed by ordinal.
public abstract class DiaryActionSwitchMap {
    public static final int[] $SwitchMap$app$common$StatusType;

    static {
        int[] map = new int[MediaTypeResolver.values().length];
        try {
            // Ordinal 1 gives label 1, 3 gives 2, 2 gives 3 and 4 gives 4; ordinal 0 and any
            // others keep 0, which matches none of these labels.
            map[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[3] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[4] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$common$StatusType = map;
    }
}
