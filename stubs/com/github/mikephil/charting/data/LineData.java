// Stand-in for MPAndroidChart's line data: the lines of a line chart.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The data of a line chart.
 */
public class LineData extends ChartData<LineDataSet> {

    public LineData(List<LineDataSet> dataSets) {
        super(dataSets);
    }
}
