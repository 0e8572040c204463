/*
 * Holds a recording's counters, mode, sequence, times and status flags, starting in mode 1 with
 * status code 1 and not recording. The query methods derive running, overdue, continuous and
 * overridden states from those fields, and toString reports them.
 */
package recordingstatus;

public final class RecordingStatus {

    public final CollectCounters counters;
    public int mode = 0;
    public int sequence = 0;
    public long startTime = 0;
    public long stopTime = 0;
    public final StatusFlags status;

    public RecordingStatus() {
        this.counters = new CollectCounters();
        this.counters.startCount = 0;
        this.counters.stopCount = 0;
        this.counters.errorCount = 0;
        this.mode = 1;
        this.sequence = 0;
        this.startTime = 0;
        this.stopTime = 0;

        this.status = new StatusFlags();
        this.status.statusCode = 1;
        this.status.isRecording = false;
    }

    /** True while the recording runs. */
    public boolean isActive() {
        return this.status.isRecording;
    }

    /** True when a stop time (in seconds) is set and has passed. */
    public boolean isOverdue() {
        // stopTime is in epoch seconds, and a value of 0 or less counts as unset; e.g. with
        // stopTime 1000, millis/1000 first exceeds 1000 at 1,001,000 ms.
        return this.stopTime > 0 && System.currentTimeMillis() / 1000L > this.stopTime;
    }

    public boolean isContinuous() {
        return this.status.statusCode == 0x02;
    }

    public boolean isScheduleOverridden() {
        // Needs both status code 2 and mode 3; e.g. status code 2 with the initial mode 1 gives
        // false.
        return this.isContinuous() && this.mode == 3;
    }

    @Override
    public String toString() {
        boolean isRecording = this.status.isRecording;
        int mode = this.mode;
        boolean isContinuous = this.isContinuous();
        boolean isScheduleOverridden = this.isScheduleOverridden();
        return "status {"
                + "is_recording: " + isRecording
                + ", mode: " + (mode == 0x01 ? "COLLECT_MODE_UNKNOWN" : mode == 0x02 ? "COLLECT_MODE_CONTINUOUS" :  mode == 0x03 ? "COLLECT_MODE_START_STOP" : "null")
                + ", isContinuous: " + isContinuous
                + ", isScheduleOverridden: " + isScheduleOverridden
                + "}";
    }
}
