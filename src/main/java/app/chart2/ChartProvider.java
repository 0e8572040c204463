package app.chart2;

import chartdata.BaseChartData;

/** Interface that provides the chart data and its min and max values.
 */
public interface ChartProvider {

	/**
	 * Returns the minimum y-value for the chart.
	 */
	float getYChartMin();

	/**
	 * Returns the maximum y-value for the chart.
	 */
	float getYChartMax();

	/**
	 * Returns the maximum highlight distance.
	 */
	float getMaxHighlightDistance();

	/**
	 * Returns the Data object that contains all values of the chart.
	 */
	BaseChartData getData();

	/** Returns the maximum number of visible values on this provider.
	 */
	int getMaxVisibleCount();
}
