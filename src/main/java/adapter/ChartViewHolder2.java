package adapter;

import android.view.View;

/**
 * Adds nothing to AbstractChartViewHolder and only passes the view up.
 */
public final class ChartViewHolder2 extends AbstractChartViewHolder {
    public ChartViewHolder2(View view) {
        super(view);

    }
}
