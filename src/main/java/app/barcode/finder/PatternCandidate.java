/*
 * Point with a mutable count and pattern info that start at 0 and the given info; equality still
 * compares only column and row.
 */
package app.barcode.finder;

public final class PatternCandidate extends IntPoint {
	public int count;
	public final FinderPatternInfo patternInfo;

	public PatternCandidate(int column, int row, FinderPatternInfo info) {
		super(column, row);
		patternInfo = info;
	}
}
