/*
 * Analytics event for a level result: adds the level number and a status of 100 on success or 0 on
 * failure.
 */
package app.analytics.events2;

import app.analytics.events.AnalyticsEvent;

import com.dorsaza.commonlib.analytics.schema.Measure;

public final class LevelStatusEvent extends AnalyticsEvent {

    public LevelStatusEvent(int level, boolean success) {
        super(success);
        this.addMeasure(Measure.LEVEL, level);
        this.addMeasure(Measure.STATUS, (!success) ? 0L : 100L);
    }
}
