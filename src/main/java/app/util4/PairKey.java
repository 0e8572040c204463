package app.util4;

import app.barcode.finder.FinderPatternInfo;
import app.barcode.finder.IntPoint;

/**
 * Key for a pair of points together with their finder pattern info.
 */
public final class PairKey {
	public final IntPoint first;
	public final IntPoint second;
	public final FinderPatternInfo mode;
	
	public PairKey(IntPoint aFinderPattern, IntPoint aSecondFinderPattern, FinderPatternInfo bFinderPatternInfo) {
		first = aFinderPattern;
		second = aSecondFinderPattern;
		mode = bFinderPatternInfo;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof PairKey) {
			PairKey that = (PairKey) o;
			// Only second may be null. A null first or mode throws here and in hashCode, although
			// toString accepts a null mode.
			return first.equals(that.first) &&
				( second == null ? that.second == null : second.equals(that.second)) &&
				mode.equals(that.mode);
		} else {
			return false;
		}
	}
	
	/**
	 * {@inheritDoc}
	 * Returns the bitwise-exclusive-OR combination of the {@link FinderPatternInfo} and
	 * pair {@link IntPoint} hashcodes.
	 **/
	@Override
	public int hashCode() {
		// XOR is symmetric, so swapping first and second gives the same hash, even though equals
		// treats the two keys as different.
		return first.hashCode() ^ (second == null ? 0 : second.hashCode()) ^ mode.hashCode();
	}
	
	@Override
	public String toString() {
		return "[ " + first + " , " + second + " : " + (mode == null ? "null" : mode.moduleSize) + " ]";
	}
}
