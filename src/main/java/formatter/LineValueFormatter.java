package formatter;

import com.github.mikephil.charting.charts.LineChart;

import m.h_2;

public interface LineValueFormatter {
   /**
    * Computes one float from a line data set and its chart.
    */
   float formatValue(h_2 dataSet, LineChart chart);
}
