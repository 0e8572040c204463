package chartdata;

import java.util.List;

/**
 * The data of a chart drawn on x and y axes, bars or lines.
 */
public class BarLineChartData extends BaseChartData {

    public BarLineChartData(List<ChartDataSet> dataSets) {
        super(dataSets);
    }
}
