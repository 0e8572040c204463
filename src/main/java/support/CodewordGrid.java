/*
 * Holds a reference codeword, an object of type c and an array of dimension + 2 column slots.
 * pruneCodewords scans one column's codeword array between two indices taken from ResultPoints and
 * nulls entries whose f value breaks the rising sequence. toString lays the columns out as a text
 * table of f and e values per row.
 */
package support;

import com.google.zxing.ResultPoint;
import com.dorsaza.commonlib.network.http.CallbackDispatcher;

import java.io.Serializable;
import java.util.Formatter;

import t0.c;
import t0.e;

public final class CodewordGrid {

	// 1 when built from a codeword and its bounding box, else 0
	public final int variant;
	public Object reference;
	/**
	 * The two-argument constructor sets this to a CallbackDispatcher array of dimension + 2 slots.
	 * toString casts it back and needs slot 0 or slot dimension + 1 to be filled.
	 */
	public Serializable rows;
	public int dimension;

	public Object context;

	public CodewordGrid() {
		this.variant = 0;
	}

	// Drops codewords whose row numbers do not fit the rows around them.
	public void pruneCodewords(CallbackDispatcher column) {
		if (column != null) {
			e maxima = (e) column;
			t0.a_2[] cwGrid = (t0.a_2[]) maxima.secondary;
			for (t0.a_2 cw : cwGrid) {
				if (cw != null) {
					cw.b();
				}
			}

			// reference must hold a t0.a_2, and only the two-argument constructor sets it. Its f
			// value is an exclusive upper bound for accepted entries.
			t0.a_2 minCw = (t0.a_2) reference;
			maxima.J(cwGrid, minCw);
			c crown = (c) maxima.h;

			ResultPoint start;
			ResultPoint end;
			if (maxima.i) {
				start = crown.b;
				end = crown.c;
			} else {
				start = crown.d;
				end = crown.e;
			}

			int startF = maxima.u((int) start.b);
			int endF = maxima.u((int) end.b);

			int minF = -1;
			int goodCount = 0;
			int maxGoodCount = 1;

			// minF is the last accepted f. It starts at -1 so that an f of 0 counts as the next
			// step. goodCount is the length of the current run of equal f values, and maxGoodCount
			// is the longest finished run.
			for (int i = startF; i < endF; i++) {
				t0.a_2 currentCw = cwGrid[i];
				if (currentCw != null) {
					int currentF = currentCw.f;
					int diff = currentF - minF;

					if (diff == 0) {
						goodCount++;
					} else if(diff == 1) {
							maxGoodCount = Math.max(maxGoodCount, goodCount);
							minF = currentCw.f;
							goodCount = 1;
					} else if (diff < 0 || currentCw.f >= minCw.f || diff > i) {
						cwGrid[i] = null;
					}
					else {

						// A gap is accepted only when o is below i and the o slots before i are
						// all null. Example: with minF 3, f 5 and maxGoodCount 4, diff is 2 and o
						// is 4, so slots i-1 to i-4 must be empty or entry i is dropped.
						int o;
						if (maxGoodCount > 2) {
							o = ((maxGoodCount - 2) * diff);
						} else {
							o = diff;
						}
						boolean badCw;
						if (o >= i) {
							badCw = true;
						} else {
							badCw = false;
						}

						for (int j = 1; j <= o && !badCw; j++) {
							if (cwGrid[i-j] != null) {
								badCw = true;
							} else {
								badCw = false;
							}
						}
						if (badCw) {
							cwGrid[i] = null;
						} else {
							minF = currentCw.f;
							goodCount = 1;
						}
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		switch (this.variant) {
			default:
				return super.toString();
			case 1:
				CallbackDispatcher[] barcodes = (CallbackDispatcher[]) this.rows;
				CallbackDispatcher barcode = barcodes[0];
				if (barcode == null) {
					barcode = barcodes[this.dimension + 1];
				}
				Formatter formatter = new Formatter();
				// The row count comes from the chosen outer column. Each cell is eight characters
				// wide: either a blank cell or the f and e values right-aligned to three digits.
				for (int codewordNr = 0; codewordNr < ((t0.a_2[]) barcode.secondary).length; codewordNr++) {
					formatter.format("CW %3d:", codewordNr);
					for (int barcodeNr = 0; barcodeNr < this.dimension + 2; barcodeNr++) {
						CallbackDispatcher detectionResultColumn = barcodes[barcodeNr];
						if (detectionResultColumn == null) {
							formatter.format("    |   ");

						} else {
							t0.a_2 codeword = ((t0.a_2[]) detectionResultColumn.secondary)[codewordNr];
							if (codeword == null) {
								formatter.format("    |   ");
								continue;
							}
							formatter.format(" %3d|%3d", codeword.f, codeword.e);
						}
					}
					formatter.format("%n");
				}
				String result = formatter.toString();
				formatter.close();
				return result;
		}
	}

	/**
	 * The array has one slot more at each end than dimension, at indices 0 and dimension + 1,
	 * which toString uses to find the row count. All slots start null.
	 */
	public CodewordGrid(t0.a_2 cw, c crown) {
		this.variant = 1;
		this.reference = cw;
		this.dimension = cw.b;
		this.context = crown;
		this.rows = new CallbackDispatcher[this.dimension + 2];
	}
}
