/*
 * Click handler for one cell bound by GridAdapter2: it logs under the adapter's tag and, for
 * ordinary cells, hands that cell's label to the adapter's dispatch listener. Adapter, position
 * and mode are fixed at construction, so each bound cell needs its own instance.
 */
package adapter;

import android.view.View;

import app.archive.Logger2;
import app.chart.DispatchListener;

import java.util.Arrays;

/**
 * Mode 0 logs a header click. Mode 1 logs the click and forwards the clicked label.
 */
public final class ClickListener implements View.OnClickListener {
    /**
     * Index into both the adapter's data points and its grid labels; in mode 1 with a listener set
     * it must be valid for both lists.
     */
    public final int position;


    public final int mode;
    public final Object target;

    @Override
    public final void onClick(View view) {
        String str;
        String str2;
        switch (mode) {
            case 0: {
                GridAdapter2 adapter = (GridAdapter2) target;
                // Arrays.copyOf only wraps the position as the single format argument, e.g.
                // position 3 gives "onBindViewHolder::onClick: Header #3".
                str2 = String.format("onBindViewHolder::onClick: Header #%d", Arrays.copyOf(new Object[]{position}, 1));

                Logger2.verbose(((GridAdapter2) adapter).getTag(), str2);
                break;
            }
            case 1: {
                GridAdapter2 adapter2 = (GridAdapter2) target;
                str = String.format("onBindViewHolder::onClick: #%d", Arrays.copyOf(new Object[]{position}, 1));

                str2 = ((GridAdapter2) adapter2).getTag();
                Logger2.verbose((String) str2, str);

                DispatchListener dispatchListener = ((GridAdapter2) adapter2).getClickListener();
                if (dispatchListener != null) {

                    androidx.savedstate.SavedStateHelpers.logInfo("onBindViewHolder::onClick: dataPoint: %s", 1, str2,
                            new Object[]{adapter2.getDataPoints().get(position)});
                    // The listener gets the label; the data point at the same index only goes to
                    // logInfo.
                    dispatchListener.onClick(adapter2.getGridLabels().get(position));
                }
                break;
            }
        }
    }

    /**
     * Mode must be 0 or 1 here; any other value does nothing on click.
     */
    public ClickListener(GridAdapter2 adapter, int position, int mode) {

        super();
        this.mode = mode;
        target = adapter;
        this.position = position;
    }
}
