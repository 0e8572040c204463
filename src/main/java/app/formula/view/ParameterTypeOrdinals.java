/*
 * Ordinal 2 maps to case 1 and ordinal 1 to case 2; every other slot stays 0 and matches no case,
 * and each store is guarded against NoSuchFieldError.
 */
package app.formula.view;

import app.formula.model.ElementType;

// Ordinal-to-case lookup table for switches over ElementType.
public abstract class ParameterTypeOrdinals {
	public static final int[] SWITCH_MAP;

	static {
		int[] map = new int[ElementType.values().length];
		try {
			ElementType type = ElementType.PARAMETER;
			map[2] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			ElementType type = ElementType.PARAMETER;
			map[1] = 2;
		} catch (NoSuchFieldError e) {}
		SWITCH_MAP = map;
	}
	
}
