/*
 * Integer column and row point with value equality. The XOR hash gives mirrored points such as
 * (3,5) and (5,3) the same hash 6, and toString prints "3(5)".
 */
package app.barcode.finder;

public class IntPoint {
	public final int column;
	public final int row;

	public IntPoint(int x, int y) {
		column = x;
		row = y;
	}

	@Override
	public final boolean equals(Object o) {
		if ((o instanceof IntPoint)) {
			IntPoint position = (IntPoint) o;
			return (column == position.column) && (row == position.row);
		}

		return false;
	}

	@Override
	public final int hashCode() {
		return column ^ row;
	}

	@Override
	public final String toString() {
		return column + "(" + row + ")";
	}
}
