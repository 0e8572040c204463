/*
 * Orders point pairs by ascending count, using the difference of their counts.
 */
package detector2;

import java.io.Serializable;
import java.util.Comparator;

public final class PointPairCountComparator implements Serializable, Comparator<PointPair> {

    @Override
    public int compare(PointPair pointPair, PointPair pointPair2) {

        return pointPair.count - pointPair2.count;
    }
}
