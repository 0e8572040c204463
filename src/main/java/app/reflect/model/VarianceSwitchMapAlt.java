package app.reflect.model;

import kotlin.reflect.KVariance;

/**
 * Same as {@link VarianceSwitchMap} with another order of the case indexes.
 */
public abstract class VarianceSwitchMapAlt {
    /**
     * Indexed by KVariance ordinal: ordinal 1 maps to case 1, ordinal 0 to case 2 and ordinal 2 to
     * case 3, and any other ordinal stays 0.
     */
    public static final int[] $SwitchMap$app$reflect$model$Variance;

    static {
        int[] map = new int[KVariance.values().length];
        try {
            KVariance variance = KVariance.INVARIANT;
            map[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            KVariance variance = KVariance.INVARIANT;
            map[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            KVariance variance = KVariance.INVARIANT;
            map[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$reflect$model$Variance = map;
    }
}
