package device;

import android.content.Context;

import app.dataset.Tools;
import app.ui.util2.DateUtils2;

import logging.LogHelper;

import java.util.HashMap;

public final class DeviceEvent implements Comparable {
    /** The associated event details. */
    public final Tools details;
    /**
     * time holds epoch milliseconds as text. getTimeMillis turns an unparsable value into 0, which
     * also affects sorting. compareTo puts later times first, and equal times give 0. Events not
     * from today also show their date; events from today show only the time.
     */
    public String time = "0"; public int alarmCode = -1; public String description = "";
    public boolean end = false;
    public DeviceEvent() {
        // Every detail string starts empty rather than null.
        Tools info = new Tools(1); info.name = ""; info.type = ""; info.serial = ""; info.subtype = ""; info.extra = "";
        this.details = info;
    }
    /** Gets the event time in millis. */
    public final long getTimeMillis() { try { return Long.parseLong(time); } catch (Exception e) { e.printStackTrace(); return 0; } }
    /** Gets the event display text, which is varied based on whether the timestamp is today or not. */
    public final String getDisplayText(Context context) { long seconds = getTimeMillis() / 1000; String s = !DateUtils2.isToday(seconds) ? new StringBuilder(new StringBuilder(DateUtils2.formatTime(context, seconds)).append(System.getProperty("line.separator")).toString()).append(DateUtils2.formatDate(context, seconds)).toString() : DateUtils2.formatTime(context, seconds); return s; }
    /**
     * Compares this object with the specified object for order.
     *  The sort order is inverse, as the last event should appear first.
     */
    @Override public final int compareTo(Object o) { DeviceEvent info = (DeviceEvent) o; try { return Long.compare(info.getTimeMillis(), getTimeMillis()); } catch (Exception e1) { LogHelper.log("compareTo: err=", e1.getMessage(), "f"); return 0; } } // note: inverted order by date
    /** Returns a string description of the object. */
    @Override public final String toString() { return String.format("%s {%s, alarm: %d, isEnd: %s, time: %s, desc: %s}", "f", details, alarmCode, end, time, description); }
    /** Event styles by alarm code. */
    public static final HashMap<Integer, EventStyle> LEVELS_BY_CODE = new HashMap<>();
    static {
        // Codes 0 to 40, in steps of ten, share level 0. Codes not listed here are absent, so get
        // returns null for them.
        LEVELS_BY_CODE.put(0, new EventStyle(0)); LEVELS_BY_CODE.put(10, new EventStyle(0)); LEVELS_BY_CODE.put(20, new EventStyle(0)); LEVELS_BY_CODE.put(30, new EventStyle(0)); LEVELS_BY_CODE.put(40, new EventStyle(0));
        LEVELS_BY_CODE.put(50, new EventStyle(3)); LEVELS_BY_CODE.put(60, new EventStyle(4)); LEVELS_BY_CODE.put(70, new EventStyle(5));
    }
}
