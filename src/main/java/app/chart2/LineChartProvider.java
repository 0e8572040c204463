package app.chart2;

import chartdata.LineChartData;

/**
 * Interface that provides the line data.
 */
public interface LineChartProvider extends BarLineChartProvider {

	/**
	 * Returns the line data of the chart.
	 */
	LineChartData getLineData();
}
