/*
 * Abstract base for ZXing one-dimensional readers that keeps public scratch arrays sized from four
 * run counts (history has eight entries, the rest four). It also has static helpers: two move one
 * count by one at an index picked from a parallel deviation array, and one tests a count set
 * against a fixed proportion.
 */
package app.barcode.finder;

import com.google.zxing.oned.OneDReader;

public abstract class FinderPatternBase extends OneDReader {
	public final int[] stateCounts = new int[4];
	public final int[] history = new int[stateCounts.length * 2];
	public final float[] distances = new float[stateCounts.length];
	public final float[] deviations = new float[distances.length];
	public final int[] leftHistory = new int[history.length / 2];
	public final int[] rightHistory = new int[history.length / 2];

	/**
	 * The strict comparison means the first index wins a tie. deviation must have at least
	 * states.length entries.
	 */
	public static void decrementLowest(final int[] states, final float[] deviation) {
		int low = 0;
		float loaddr = deviation[0];

		for (int i = 1; i < states.length; i++) {
			if (deviation[i] < loaddr) {
				loaddr = deviation[i];
				low = i;
			}
		}

		states[low]--;
	}

	public static void incrementHighest(final int[] states, final float[] deviation) {
		int high = 0;
		float hiaddr = deviation[0];

		for (int i = 1; i < states.length; i++) {
			if (deviation[i] > hiaddr) {
				hiaddr = deviation[i];
				high = i;
			}
		}

		states[high]++;
	}

	/**
	 * Example {10,9,2,2}: 19/23 ≈ 0.826 is inside the range and the max 10 is below 10 × min 2 =
	 * 20, so the result is true. All-zero counts give NaN, which fails the range test.
	 */
	public static boolean isFinderRatio(int[] states) {
		final int width = states[0] + states[1];
		final float ratio = width / (float) (width + states[2] + states[3]);

		if (!(ratio >= 0.79166669f && ratio <= 0.89285713f))
			return false;

		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;

		for (int state : states) {
			if (state > max)
				max = state;
			if (state < min)
				min = state;
		}

		return max < (min * 10);
	}
}
