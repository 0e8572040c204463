package chartdata;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of one chart, with the smallest and largest y over all of them.
 */
public class BaseChartData {

    public final List<ChartDataSet> dataSets;

    public BaseChartData(List<ChartDataSet> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<ChartDataSet>();
    }

    public final List<ChartDataSet> getDataSets() {
        return this.dataSets;
    }

    public final int getDataSetCount() {
        return this.dataSets.size();
    }

    public final float getYMin() {
        float min = Float.MAX_VALUE;
        for (ChartDataSet set : this.dataSets) {
            for (Entry e : set.getValues()) {
                min = Math.min(min, e.getY());
            }
        }
        return min;
    }

    public final float getYMax() {
        float max = -Float.MAX_VALUE;
        for (ChartDataSet set : this.dataSets) {
            for (Entry e : set.getValues()) {
                max = Math.max(max, e.getY());
            }
        }
        return max;
    }
}
