/*
 * Named run states, each pairing a label with value and status codes, kept in a static name-keyed
 * map filled at class load. fromName returns the shared instance for a name, and logs a warning
 * and returns null for bad or unknown names.
 */
package app.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.archive.Logger2;

import java.util.HashMap;
import java.util.Locale;

public final class RunState implements Cloneable {

    public static final HashMap runstateByname = new HashMap();

    public final String label;
    public final int value;
    public final int status;

    public RunState(String label, int value, int status) {
        this.label = label;
        this.value = value;
        this.status = status;
    }

    @Nullable
    public static RunState fromName(String strName) {
        // Lookups are case-sensitive, so "running" logs a warning and returns null.
        if(strName == null || strName.isEmpty()) {
            Logger2.warn("a", "fromName: WARN: found null or invalid strName parameter!!");
            return null;
        }

        if( !runstateByname.containsKey(strName)) {
            Logger2.warn("a", "fromName: WARN: key '"+strName+"' not found!!!");
            return null;
        }

        return (RunState) runstateByname.get(strName);
    }

    @Nullable
    @Override
    public RunState clone() {
        RunState clone = null;

        try {
            // Because the class implements Cloneable this call does not throw, so a shallow copy
            // with the same final fields is returned.
            clone = (RunState) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return clone;
    }

    @NonNull
    @Override
    public String toString() {
        // Formats with the default locale, e.g. {name: Running, value: 30, status: 2}.
        return String.format(
                Locale.getDefault(),
                "{name: %s, value: %d, status: %d}",
                this.label, this.value, this.status);
    }

    static {
        // Registers eight states with values 0 to 70 in steps of 10 and statuses 0 to 5, where
        // Running and InformationAlarm share status 2, plus Hide at -99 for both.
        runstateByname.put("None", new RunState("None", 0x0, 0x0));
        runstateByname.put("Initializing", new RunState("Initializing", 0xa, 0x0));
        runstateByname.put("StandBy", new RunState("StandBy", 0x14, 0x1));
        runstateByname.put("Running", new RunState("Running", 0x1e, 0x2));
        runstateByname.put("InformationAlarm", new RunState("InformationAlarm", 0x28, 0x2));
        runstateByname.put("LowPriorityAlarm", new RunState("LowPriorityAlarm", 0x32, 0x3));
        runstateByname.put("MediumPriorityAlarm", new RunState("MediumPriorityAlarm", 0x3c, 0x4));
        runstateByname.put("HighPriorityAlarm", new RunState("HighPriorityAlarm", 0x46, 0x5));
        runstateByname.put("Hide", new RunState("Hide", -99, -99));
    }
}
