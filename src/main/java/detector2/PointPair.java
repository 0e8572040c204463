/*
 * Immutable pair of ZXing result points with a count, printed as first/second/count via each
 * point's toString.
 */
package detector2;

import com.google.zxing.ResultPoint;

public final class PointPair {

    public final int count;
    public final ResultPoint first;
    public final ResultPoint second;


    @Override
    public final String toString() {
        return this.first + "/" + this.second + "/" + this.count;
    }

    public PointPair(ResultPoint resultPoint, ResultPoint resultPoint2, int i) {

        super();
        this.first = resultPoint;
        this.second = resultPoint2;
        this.count = i;
    }
}
