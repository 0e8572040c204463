/*
 * Starts with a kind-0 Intervals whose two lists are empty, so its parse methods can run at once.
 */
package app.dataset;

import xml.CommandResponse;
import java.util.ArrayList;

public final class IntervalHolder extends CommandResponse {
    public final Intervals intervals;

    public IntervalHolder() {
        Intervals created = new Intervals(0);
        created.intervals = new ArrayList();
        created.durations = new ArrayList();
        this.intervals = created;
    }
}
