/*
 * Holds a table from EntryKind ordinal to case number. Ordinals 4, 2, 3, 1 and 0 map to 1 through
 * 5, and any other ordinal maps to 0.
 */
package app.diary.ui;

import types.EntryKind;

public abstract class EnumSwitchMap {
	// maps the ordinals of EntryKind to switch case labels
	public static final int[] $SwitchMap$types$EntryKind;

	static {
		int[] map = new int[EntryKind.values().length];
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
		$SwitchMap$types$EntryKind = map;
	}
}
