/*
 * Ordinals 4, 2, 3, 1 and 0 map to cases 1 through 5 in that order; a NoSuchFieldError in any
 * store leaves that slot at 0.
 */
package app.indications.view;

import app.indications.model.ErrorType;

// Ordinal-to-case lookup table for switches over ErrorType.
public abstract class ErrorTypeOrdinals {
	public static final int[] SWITCH_MAP;

	static {
		int[] map = new int[ErrorType.values().length];
		try {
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
		SWITCH_MAP = map;
	}

}
