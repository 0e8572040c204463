package app.punycode;

import android.util.LruCache;

/**
 * This class contains constants used by other parts of Punycode.
 *
 */
public abstract class PunycodeConstants {

	/**
	 * Converts a char pair to an int.
	 *
	 * @param i Position
	 * @param s String
	 * @return Pair's value
	 */
	public static final int charPairValue(int i, String s) {
		// Packs two chars as first * 128 + second; "ab" at 0 gives 97 * 128 + 98 = 12514. Needs i
		// + 1 to be in range.
		return (s.charAt(i) << 7) + s.charAt(i + 1);
	}

	public static final LruCache CACHE = new LruCache(10);
}
