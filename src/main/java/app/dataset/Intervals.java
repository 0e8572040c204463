/*
 * Holds two lists of integers, intervals and durations, each filled from a pipe-separated string
 * by its own parse method. On non-empty input, those methods replace the whole list and skip any
 * piece that is not an integer.
 */
package app.dataset;

import app.archive.Logger2;
import app.content.model.DisplayText;
import java.util.ArrayList;

public final class Intervals {
    public final int kind;
    public ArrayList intervals, durations;

    /**
     * Leaves both lists null, so the caller must assign them before a parse method runs or a
     * getter's result is used.
     */
    public Intervals(int kind) {
        this.kind = kind;
    }

    public Intervals() {
        this.kind = 3;
        this.intervals = new ArrayList();
        this.durations = new ArrayList();
    }

    public ArrayList getDurations() {
        return this.durations;
    }

    public ArrayList getIntervals() {
        return this.intervals;
    }

    public DisplayText getInterval(int i) {
        return (DisplayText) this.intervals.get(i);
    }

    /**
     * Null or "" leaves the list untouched; otherwise the list is cleared first, so "5|x|10"
     * yields [5, 10] and logs the whole string once for x. split drops trailing empty pieces, so
     * "5|10|" gives [5, 10], while "5||10" logs once for the empty middle piece.
     */
    public void parseDurations(String str) {
        if (str != null) {
            if (!str.isEmpty()) {
                ArrayList earraylist = this.durations;
                earraylist.clear();
                String[] splits = str.split("\\|");
                for (int i = 0; i < splits.length; i++) {
                    try {
                        earraylist.add(Integer.valueOf(splits[i]));
                    } catch (Exception e) {
                        Logger2.error("H", "Wrong durations format: " + str);
                    }
                }
                return;
            }
        }
    }

    public void parseIntervals(String str) {
        if (str != null) {
            if (!str.isEmpty()) {
                ArrayList earraylist = this.intervals;
                earraylist.clear();
                String[] splits = str.split("\\|");
                for (int i = 0; i < splits.length; i++) {
                    try {
                        earraylist.add(Integer.valueOf(splits[i]));
                    } catch (Exception e) {
                        Logger2.error("H", "Wrong intervals format: " + str);
                    }
                }
                return;
            }
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 2:
                return String.format("%s: {intervals: %s, durations: %s}", "H",
                        intervals, durations);
            default: return super.toString();
        }
    }
}
