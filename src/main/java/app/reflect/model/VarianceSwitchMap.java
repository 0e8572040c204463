package app.reflect.model;

import kotlin.reflect.KVariance;

/**
 * Maps {@link KVariance} ordinals to switch case indexes.
 */
public abstract class VarianceSwitchMap {
	/**
	 * Indexed by KVariance ordinal: ordinals 0, 1 and 2 map to cases 1, 2 and 3, and any other
	 * ordinal stays 0.
	 */
	public static final int[] $SwitchMap$app$reflect$model$Variance;

	static {
		int[] map = new int[KVariance.values().length];
		try {
			KVariance variance = KVariance.INVARIANT;
			map[0] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			KVariance variance = KVariance.INVARIANT;
			map[1] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			KVariance variance = KVariance.INVARIANT;
			map[2] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$app$reflect$model$Variance = map;
	}
}
