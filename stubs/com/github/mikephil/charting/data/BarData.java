// Stand-in for MPAndroidChart's bar data: the bar series of a bar chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The data of a bar chart.
 */
public class BarData extends ChartData<BarDataSet> {

    public BarData(BarDataSet... dataSets) {
        super(new ArrayList<>(Arrays.asList(dataSets)));
    }
}
