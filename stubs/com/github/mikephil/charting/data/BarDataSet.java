// Stand-in for MPAndroidChart's bar data set: the bars of one series.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * One series of bars.
 */
public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }
}
