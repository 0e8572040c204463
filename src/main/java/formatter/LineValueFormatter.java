/*
 * Computes one float from a data set and the line chart showing it.
 */
package formatter;

import com.github.mikephil.charting.charts.LineChart;

import chartdata.ChartDataSet;

public interface LineValueFormatter {
   float formatValue(ChartDataSet dataSet, LineChart chart);
}
