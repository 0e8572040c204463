package device;

import app.archive.Logger2;
import app.state.RunState;

public final class AlarmInfo implements Cloneable { public static final int STATUS_NONE = 0; public RunState lastStatus = null;
    /**
     * A null status leaves lastStatus null; the problem is only logged.
     */
    public AlarmInfo(RunState status) { if (status == null) { Logger2.warn("c", "setObjStatus: WARN: last status is null"); return; } this.lastStatus = status.clone(); }
    public AlarmInfo() { this(RunState.fromName("None")); }
    /**
     * This is a shallow copy, so the copy shares lastStatus.
     */
    @Override public final AlarmInfo clone() { try { return (AlarmInfo) super.clone(); } catch (CloneNotSupportedException e1) { throw new RuntimeException(e1); } }
    /** Gets the current power state of the alarm. */
    public final PowerState getLevel() {
        // Status numbers are not PowerState codes: 3 maps to INFO (2), 4 to ERROR (3) and 5 to
        // BELL (4). Unknown values fall back to SHUTDOWN. equals compares only these level names.
        switch (lastStatus.status) {
            case 2: return PowerState.LINK;
            case 4: return PowerState.ERROR;
            case 5: return PowerState.BELL;
            case 3: return PowerState.INFO;
            case -99: return PowerState.HIDE;
            case 0:
            default: return PowerState.SHUTDOWN;
        }
    }
    /** Checks if the alarm status is on alert. */
    public final boolean isAlertLevel() { PowerState alarmLevel = getLevel(); return alarmLevel==PowerState.BELL || alarmLevel==PowerState.ERROR || alarmLevel==PowerState.INFO; }
    /** Checks if the alarm can be acted on, which is while it is on alert. */
    public final boolean hasAction() { return isAlertLevel(); }
    /** Checks if the object is equal to the one supplied. */
    @Override public final boolean equals(Object o) { return toString().equals(o.toString()); }
    /** Returns a string description of the object. */
    @Override public final String toString() { return getLevel().toString(); }
}
