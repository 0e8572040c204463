/*
 * Mutable integer point with a fixed kind that converts to a ZXing ResultPoint.
 */
package app.scan2;

import com.google.zxing.ResultPoint;

public final class Coordinate {
	public final int kind;
	public int x;
	public int y;

	public Coordinate(int kind) {
		this.kind = kind;
		switch (kind) {
		// Kind 3 keeps x and y at 0; every other kind starts at -1, -1.
		case 3: return;
		default:
			x = -1;
			y = -1;
			return;
		}
	}

	public ResultPoint toResultPoint() {
		return new ResultPoint(x, y);
	}

	@Override
	public String toString() {
		switch (kind) {
		// Only kind 1 prints as "<x y>", e.g. "<3 4>".
		case 1: return "<" + x + " " + y + ">";
		default:
			return super.toString();
		}
	}

	public Coordinate(int x, int y, int kind) {
		this.kind = kind;

		this.x = x;
		this.y = y;
	}
}
