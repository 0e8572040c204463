/*
 * Holds one chart's shared state: a time axis formatter built from the context, a data source, the
 * visible time range, a label and a colour theme. All fields except settings are public and
 * assigned from outside. setDataTimeRange logs the new range and stores it. The static instance
 * slot is shared by every caller.
 */
package app.chart;

import android.content.Context;

import app.dialog.ContextHolderBase;
import app.diary.model.ParameterConfiguration;
import app.online.ui.OnlineWidgetsFragment;

public final class ChartController extends ContextHolderBase
{
    public ChartController(final Context context) {
        super(context);
        // settings is final, so it is created exactly once here, from the same context that is
        // passed to the base class.
        settings = new TimeAxisFormatter(context);
        androidx.savedstate.SavedStateHelpers.logInfo("created object --- {instance: @%s}", 1, "b", new Object[]{hashCode()});
    }

//---------------------------------------------------------------------------------------------------------------------
    public final TimeAxisFormatter settings;

//---------------------------------------------------------------------------------------------------------------------
    public OnlineWidgetsFragment dataSource;
    /**
     * Only maxTime has an initializer, so minTime starts at 0 and maxTime at 1.
     */
    public float minTime, maxTime = 1;
    public String label = "";
    public ParameterConfiguration theme = ParameterConfiguration.DARK;

//---------------------------------------------------------------------------------------------------------------------
    public void setDataTimeRange(final float min, final float max) {
        androidx.savedstate.SavedStateHelpers.logInfo("setDataTimeRange: min=%.2f, max=%.2f", 2, "b", new Object[]{min, max});
        // Both bounds are stored as given, with no ordering check between min and max.
        minTime = min;
        maxTime = max;
    }

    /**
     * Starts null; this class never assigns it.
     */
    public static ChartController instance = null;
}
