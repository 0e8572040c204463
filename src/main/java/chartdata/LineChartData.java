package chartdata;

import java.util.List;

/**
 * The data of a line chart: one data set a line.
 */
public class LineChartData extends BarLineChartData {

    public LineChartData(List<ChartDataSet> dataSets) {
        super(dataSets);
    }
}
