package app.chart2;

import chartdata.BarLineChartData;

/**
 * Interface that provides the bar-lines data and the visible x-range.
 */
public interface BarLineChartProvider extends ChartProvider {

	/**
	 * Returns the Data object that contains all values of the chart.
	 */
	BarLineChartData getData();

	/**
	 * Returns the lowest x-index (value on the x-axis) that is still visible on the chart.
	 */
	float getLowestVisibleX();

	/**
	 * Returns the highest x-index (value on the x-axis) that is still visible on the chart.
	 */
	float getHighestVisibleX();
}
