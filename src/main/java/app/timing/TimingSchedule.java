/*
 * Holds two lists and a start and end time in final fields set once by the constructor. The lists
 * are kept as passed rather than copied, so later changes made through the caller's references are
 * visible here.
 */
package app.timing;

import java.util.ArrayList;

public final class TimingSchedule {
    public final long endTime;
    public final ArrayList intervals;
    public final long startTime;
    public final ArrayList values;

    public TimingSchedule(ArrayList values, ArrayList intervals, long startTime, long endTime) {
        this.values = values;
        this.intervals = intervals;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
