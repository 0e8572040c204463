package app.reflect.model;

/**
 * Maps {@link Variance} ordinals to switch case indexes.
 */
public abstract class VarianceSwitchMap {
	/**
	 * Indexed by Variance ordinal: ordinals 0, 1 and 2 map to cases 1, 2 and 3, and any other
	 * ordinal stays 0.
	 */
	public static final int[] $SwitchMap$app$reflect$model$Variance;

	static {
		int[] map = new int[Variance.values().length];
		try {
			Variance variance = Variance.INVARIANT;
			map[0] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			Variance variance = Variance.INVARIANT;
			map[1] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			Variance variance = Variance.INVARIANT;
			map[2] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$app$reflect$model$Variance = map;
	}
}
