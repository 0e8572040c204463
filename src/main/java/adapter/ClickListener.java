package adapter;

import android.os.Bundle;
import android.view.View;

import androidx.navigation.Navigation;

import app.archive.Logger2;
import app.chart.DispatchListener;

import java.util.Arrays;

/**
 * Mode 0 logs a header click. Mode 1 logs the click and forwards the clicked label. Any other mode
 * passes position, the Bundle target and the view to Navigation.d.
 */
public final class ClickListener implements View.OnClickListener {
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
                str2 = String.format("onBindViewHolder::onClick: Header #%d", Arrays.copyOf(new Object[]{position}, 1));

                Logger2.verbose(((GridAdapter2) adapter).tag, str2);
                break;
            }
            case 1: {
                GridAdapter2 adapter2 = (GridAdapter2) target;
                str = String.format("onBindViewHolder::onClick: #%d", Arrays.copyOf(new Object[]{position}, 1));

                str2 = ((GridAdapter2) adapter2).tag;
                Logger2.verbose((String) str2, str);

                DispatchListener dispatchListener = ((GridAdapter2) adapter2).clickListener;
                if (dispatchListener != null) {

                    // The listener receives gridLabels at this position. dataPoints at the same
                    // position is only logged, so both lists must cover it.
                    androidx.savedstate.a_2.o("onBindViewHolder::onClick: dataPoint: %s", 1, str2,
                            new Object[]{adapter2.dataPoints.get(position)});
                    dispatchListener.onItemClick(adapter2.gridLabels.get(position));
                }
                break;
            }

            default: {
                int i = position;

                Navigation.d(i, (Bundle) target, view);
            }
        }
    }

    /**
     * Always mode 2, so target is a Bundle and onClick takes the default branch.
     */
    public ClickListener(int position, Bundle args) {

        mode = 2;
        this.position = position;
        target = args;
    }

    /**
     * Mode must be 0 or 1 here, because any other value would cast the adapter to Bundle.
     */
    public ClickListener(GridAdapter2 adapter, int position, int mode) {

        super();
        this.mode = mode;
        target = adapter;
        this.position = position;
    }
}
