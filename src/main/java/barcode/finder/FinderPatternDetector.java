package barcode.finder;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Scans rows for two bar patterns and reports each one as four corners.
 */
public abstract class FinderPatternDetector {
	// Result slots for the points found with the start pattern
	public static final int[] sTopCornerIndices = new int[]{0, 4, 1, 5};
	// Result slots for the points found with the second pattern
	public static final int[] sBottomCornerIndices = new int[]{6, 2, 7, 3};

	// Module widths of the start pattern
	public static final int[] sStartPattern = new int[]{
			8, 1, 1, 1, 1, 1, 1, 3
	};
	// Module widths of the pattern searched for where the start pattern ends
	public static final int[] sAlignmentPattern = new int[]{
			7, 1, 1, 3, 1, 1, 1, 2, 1
	};

	/**
	 * Returns an empty list when the matrix has no rows or when neither pattern passes the height
	 * check; otherwise it returns one 8-slot array.
	 */
	public static ArrayList detect(BitMatrix bitMatrix) {
		ArrayList result = new ArrayList<>();
		final int height = bitMatrix.getHeight();
		if (height > 0) {
			final int width = bitMatrix.getWidth();
			// Slots 0-3 hold the outer corners (the start pattern's left edge and the second
			// pattern's right edge) and slots 4-7 the inner ones; missing points stay null.
			ResultPoint[] corners = new ResultPoint[8];

			// Detect the corners of the start pattern
			ResultPoint[] cornerPoints = findCornerPoints(bitMatrix, height, width, 0, 0, sStartPattern);
			for (int i = 0; i < 4; i++) {
				corners[sTopCornerIndices[i]] = cornerPoints[i];
			}
			// Continue the search where the start pattern ends
			ResultPoint startPatternEnd = corners[4];
			int startingCornerX = startPatternEnd != null ? (int) startPatternEnd.getX() : 0;
			int startingCornerY = startPatternEnd != null ? (int) startPatternEnd.getY() : 0;
			// Arguments go y before x.
			cornerPoints = findCornerPoints(bitMatrix, height, width, startingCornerY, startingCornerX, sAlignmentPattern);
			for (int i = 0; i < 4; i++) {
				corners[sBottomCornerIndices[i]] = cornerPoints[i];
			}
			// Only return the corners if at least one of the patterns was found
			if (corners[0] != null || corners[3] != null) {
				result.add(corners);
			}
		}
		return result;
	}

	// Returns the start and end column of the pattern in the given row, or null if it isn't there
	public static int[] matchPattern(BitMatrix bitMatrix, int x, int y, final int right, int[] pattern, int[] oldScannedCounts) {
		// The counts array is reused across calls and must have the same length as pattern.
		final int[] counts = oldScannedCounts;
		Arrays.fill(counts, 0, counts.length, 0);

		// Steps back at most three columns and never past column 0.
		int skipped = 0;
		// Go back a few dark pixels in case the pattern starts left of x
		while (bitMatrix.get(x, y) && x > 0) {
			if (skipped++ >= 3) {
				break;
			}
			x--;
		}
		final int patternCount = pattern.length;
		int patternStart = x;
		int counterPosition = 0;
		boolean isWhite = false;

		for (; x < right; x++) {
			// A pixel that doesn't continue the current run closes it. Runs alternate, starting
			// with one where bitMatrix.b is true; if x starts on the other kind, counts[0] stays
			// 0.
			if (bitMatrix.get(x, y) ^ isWhite) {
				counts[counterPosition]++;
				continue;
			}

			if (counterPosition == patternCount - 1) {
				if (computeDeviation(counts, pattern) < 0.42F) {
					// The end is the column just after the last run.
					return new int[]{patternStart, x};
				}

				// Drop the first bar and space and keep looking
				patternStart += counts[0] + counts[1];
				System.arraycopy(counts, 2, counts, 0, patternCount - 2);
				counts[patternCount - 2] = 0;
				counts[patternCount - 1] = 0;
				counterPosition--;
			} else {
				counterPosition++;
			}
			counts[counterPosition] = 1;
			isWhite = !isWhite;
		}
		// The pattern may end at the right edge
		if (counterPosition == patternCount - 1 && computeDeviation(counts, pattern) < 0.42F) {
			// At the edge the end is the last column itself, x - 1.
			return new int[]{patternStart, x - 1};
		}

		return null;
	}

	private static final int TOP_CORNER_PADDING = 5;
	private static final int BOTTOM_CORNER_PADDING = 10;
	private static final int BOTTOM_NOISE_THRESHOLD = 25;

	public static ResultPoint[] findCornerPoints(BitMatrix bitMatrix, final int height, final int width, int y, int x, int[] pattern) {
		final int[] horizontalCounts = new int[pattern.length];

		ResultPoint[] resultPoints = new ResultPoint[4];
		boolean found = false;

		// Search downwards for the first row containing the pattern
		for (; y < height; y += TOP_CORNER_PADDING) {
			int[] polyPoints = matchPattern(bitMatrix, x, y, width, pattern, horizontalCounts);
			if (polyPoints != null) {
				// Go back up to the highest row that still contains the pattern
				while (y > 0) {
					final int[] previous = matchPattern(bitMatrix, x, y - 1, width, pattern, horizontalCounts);
					if (previous == null) {
						break;
					}
					polyPoints = previous;
					y--;
				}

				// This is the top edge
				resultPoints[0] = new ResultPoint(polyPoints[0], y);
				resultPoints[1] = new ResultPoint(polyPoints[1], y);
				found = true;
				break;
			}
		}

		// If nothing was found, y is at least height, so the span check below clears the already
		// empty result.
		int yProbably = y + 1;

		// If we got a top edge, let's look for the bottom edge now
		if (found) {
			int[] pointXY = new int[]{(int) resultPoints[0].getX(), (int) resultPoints[1].getX()};
			int belowBottomErrors = 0;
			for (; yProbably < height; yProbably++) {
				final int[] fixedPoints = matchPattern(bitMatrix, pointXY[0], yProbably, width, pattern, horizontalCounts);
				// Only accept rows where the pattern hasn't moved much
				if (fixedPoints != null && Math.abs(pointXY[0] - fixedPoints[0]) < TOP_CORNER_PADDING
						&& Math.abs(pointXY[1] - fixedPoints[1]) < TOP_CORNER_PADDING) {
					// The tolerance is measured against the last accepted row, so the pattern may
					// drift up to 4 columns per row.
					pointXY = fixedPoints;
					belowBottomErrors = 0;
				} else {
					// Tolerate a few rows of noise before giving up
					if (belowBottomErrors > BOTTOM_NOISE_THRESHOLD) {
						break;
					}
					++belowBottomErrors;
				}
			}
			// Steps back to the last matching row; for example, stopping at row 127 after 26
			// misses gives row 100.
			yProbably -= belowBottomErrors + 1;

			// This is the bottom edge
			resultPoints[2] = new ResultPoint(pointXY[0], yProbably);
			resultPoints[3] = new ResultPoint(pointXY[1], yProbably);
		}

		// Too short to be a real pattern
		if (yProbably - y < BOTTOM_CORNER_PADDING) {
			for (int arrayIdx = 0; arrayIdx < 4; arrayIdx++) {
				resultPoints[arrayIdx] = null;
			}
		}

		return resultPoints;
	}

	// Average deviation of the counts from the scaled pattern, or infinity if they don't match
	public static float computeDeviation(int[] counts, int[] pattern) {
		// Lengths come from counts, so pattern must be at least as long.
		final int keyCount = counts.length;
		int countTotal = 0;
		int patternTotal = 0;
		for (int i = 0; i < keyCount; i++) {
			countTotal += counts[i];
			patternTotal += pattern[i];
		}
		if (countTotal < patternTotal) {
			// Fewer pixels than modules, can't fit it in
			return Float.POSITIVE_INFINITY;
		}
		// For example, the start pattern totals 17 modules; 34 pixels give a unit of 2, so each
		// run may be off by at most 1.6 pixels.
		final float unit = ((float) countTotal) / patternTotal;
		float badness = 0.0f;
		final float maxIndividualVariance = 0.8F * unit;
		for (int j = 0; j < keyCount; j++) {
			final float scannedWidth = counts[j];
			final float patternWidth = ((float) pattern[j]) * unit;
			final float variance = scannedWidth > patternWidth ? scannedWidth - patternWidth : patternWidth - scannedWidth;
			if (variance > maxIndividualVariance) {
				return Float.POSITIVE_INFINITY;
			}
			badness += variance;
		}
		// This is the mean absolute error per pixel; matchPattern accepts values below 0.42.
		return badness / countTotal;
	}
}
