package chartdata;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one line or bar series of a chart, kept in x order, with a label.
 */
public class ChartDataSet {

    /** How a lookup by x picks an entry when no entry has that x. */
    public enum Rounding {
        UP,
        DOWN,
        CLOSEST
    }

    private final List<Entry> values;
    private final String label;

    public ChartDataSet(List<Entry> values, String label) {
        this.values = values != null ? values : new ArrayList<Entry>();
        this.label = label;
    }

    public List<Entry> getValues() {
        return this.values;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * The entry whose x is xValue; otherwise the nearest one above (UP), below (DOWN) or on
     * either side (CLOSEST). Among entries with that x, the one whose y is closest to closestToY
     * is taken unless closestToY is NaN. Null when the set is empty.
     */
    public Entry getEntryForXValue(float xValue, float closestToY, Rounding rounding) {
        Entry best = null;
        for (Entry e : this.values) {
            float dx = e.getX() - xValue;
            if (rounding == Rounding.UP && dx < 0 || rounding == Rounding.DOWN && dx > 0) {
                continue;
            }
            if (best == null) {
                best = e;
                continue;
            }
            float bestDx = Math.abs(best.getX() - xValue);
            float thisDx = Math.abs(dx);
            if (thisDx < bestDx || thisDx == bestDx && !Float.isNaN(closestToY)
                    && Math.abs(e.getY() - closestToY) < Math.abs(best.getY() - closestToY)) {
                best = e;
            }
        }
        if (best == null && rounding != Rounding.CLOSEST) {
            return getEntryForXValue(xValue, closestToY, Rounding.CLOSEST);
        }
        return best;
    }
}
