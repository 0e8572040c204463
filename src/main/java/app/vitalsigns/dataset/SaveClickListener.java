/*
 * Click handler for the save controls of DatasetBaseFragment. It records an analytics event and
 * then calls the fragment's initViews through save. Action 0 records DS_SAVE_FROM_FAB tagged
 * MULTI, action 1 records DS_SAVE_FROM_BAR tagged MULTI, and any other code records
 * DS_SAVE_FROM_BAR tagged SINGLE.
 */
package app.vitalsigns.dataset;

import android.view.View;

import app.analytics.AnalyticsCounter;
import app.analytics.recorder.EventRecorder;
import model.datasource.DataSource;

import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Tag;

public final class SaveClickListener implements View.OnClickListener {
    public final int action;
    public final DatasetBaseFragment owner;

    public SaveClickListener(DatasetBaseFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    /**
     * Ignores the clicked view and only delegates to owner.initViews. Because onClick records the
     * event first, the event is logged even if initViews throws.
     */
    public final void save(View view) {
        DatasetBaseFragment owner = this.owner;
        owner.initViews();
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                Event analyticsCounter = new AnalyticsCounter(DataSource.DS_SAVE_FROM_FAB);
                analyticsCounter.addTag(Tag.TYPE, "MULTI");
                EventRecorder.recordEvent(analyticsCounter);
                save(view);
                break;
            case 1:
                Event analyticsCounter2 = new AnalyticsCounter(DataSource.DS_SAVE_FROM_BAR);
                analyticsCounter2.addTag(Tag.TYPE, "MULTI");
                EventRecorder.recordEvent(analyticsCounter2);
                save(view);
                break;
            default:
                Event analyticsCounter3 = new AnalyticsCounter(DataSource.DS_SAVE_FROM_BAR);
                analyticsCounter3.addTag(Tag.TYPE, "SINGLE");
                EventRecorder.recordEvent(analyticsCounter3);
                save(view);
                break;
        }
    }
}
