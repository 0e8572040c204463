/*
 * Holds a found pattern as a module size, the run counts array as passed in, and two result points
 * on the same row. Equality and hash use only moduleSize, so two infos with different points are
 * equal when their sizes match.
 */
package app.barcode.finder;

import com.google.zxing.ResultPoint;

public final class FinderPatternInfo {
	public final int moduleSize;
	public final int[] stateCounts;
	public final ResultPoint[] points;

	public FinderPatternInfo(int left, int right, int offset, int yPosition, int[] counts) {
		moduleSize = left;
		stateCounts = counts;
		points = new ResultPoint[] { new ResultPoint(right, yPosition), new ResultPoint(offset, yPosition) };
	}

	@Override
	public final boolean equals(Object o) {
		if ((o instanceof FinderPatternInfo)) {
			FinderPatternInfo fpbInstance = (FinderPatternInfo) o;
			return moduleSize == fpbInstance.moduleSize;
		}

		return false;
	}

	@Override
	public final int hashCode() {
		return moduleSize;
	}
}
