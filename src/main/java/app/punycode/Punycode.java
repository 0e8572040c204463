package app.punycode;

import okio.ByteString;

/**
 * This class provides utility methods for Punycode encoding.
 *
 */
public abstract class Punycode {

	/**
	 * ACE prefix.
	 */
	public static final ByteString ACE_PREFIX = ByteString.encodeUtf8("xn--");

	/**
	 * Adapts bias for Punycode encoding.
	 *
	 * @param delta THe delta
	 * @param numPoints The number of points
	 * @param first Whether this is the first adaptation
	 * @return Value of bias
	 */
	public static int adapt(int delta, int numPoints, boolean first) {

		// The first call damps delta by 700, later calls halve it. numPoints must not be zero.
		if (first)
			delta /= 700;
		else
			delta /= 2;
		delta += delta / numPoints;

		int k;

		// Example: adapt(100000, 2, false) halves to 50000, adds 25000, divides twice (k = 72) and
		// returns 72 + 2196 / 99 = 94.
		for (k = 0; delta > ((35 * 26) >> 1); k += 36)
			delta /= 35;
		return k + ((36 * delta) / (delta + 38));
	}

	/**
	 * Converts number to its character representation.
	 */
	public static int digitToChar(int digit) {
	    // Digits 0-25 become 'a'-'z' and 26-35 become '0'-'9'; 36 or more throws.
	    if (digit < 26) {
	    	return digit + 97; /* 'a' */
	    }
			else if (digit < 36) {
    return digit + 22; /* '0' - 26 */
}
		else
			throw new IllegalStateException("unexpected digit: " + digit);
	}
}
