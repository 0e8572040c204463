/*
 * Holds an event being timed, the millisecond it started, and the measure name its duration goes
 * under.
 */
package app.analytics.recorder;

import com.dorsaza.commonlib.analytics.model.Event;

public final class TrackingEntry {

    public final Event event;
    public final long startTime;
    public String durationKey = "DURATION";

    public TrackingEntry(Event e) {

        event = e;
        // Timing begins when startTracking creates the entry.
        startTime = System.currentTimeMillis();
    }
}
