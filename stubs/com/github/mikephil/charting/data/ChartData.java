// Stand-in for MPAndroidChart's chart data: the data sets of one chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

/**
 * All data sets that one chart shows.
 */
public class ChartData<T extends DataSet<? extends Entry>> {

    protected final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    public List<T> getDataSets() {
        return this.dataSets;
    }

    public int getDataSetCount() {
        return this.dataSets.size();
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : this.dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** Recomputes what depends on the entries; the sets are read as they are, so nothing is kept. */
    public void notifyDataChanged() {
    }

    /** The entry of the highlighted data set whose x and y are those of the highlight, or null. */
    public Entry getEntryForHighlight(Highlight highlight) {
        if (highlight.getDataSetIndex() >= this.dataSets.size()) {
            return null;
        }
        for (Entry e : this.dataSets.get(highlight.getDataSetIndex()).getValues()) {
            if (e.getX() == highlight.getX() && (e.getY() == highlight.getY() || Float.isNaN(highlight.getY()))) {
                return e;
            }
        }
        return null;
    }
}
