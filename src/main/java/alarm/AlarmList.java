/*
 * Keeps a public mutable list of alarms and derives filtered lists from it. Each filter walks the
 * whole list and returns a new ArrayList on every call, and each has* method calls one filter and
 * tests its size, so it costs a full pass plus an allocation. Results always reflect the list's
 * contents at call time.
 */
package alarm;

import app.alarm.Alarm;
import app.messaging.AlarmNode;

import java.util.ArrayList;

public abstract class AlarmList extends AlarmNode {
    /**
     * Public and mutable; every filter reads it directly rather than a copy.
     */
    public final ArrayList<Alarm> alarms = new ArrayList<>();

    /**
     * Skips alarms without beds, and alarms with driver id 0 that are not type 3000. For alarms
     * that have beds, this list is the exact complement of getDisplayableAlarms.
     */
    public final ArrayList<Alarm> getVisibleAlarms() {
        ArrayList<Alarm> array = new ArrayList<>();
        for (Object obj : alarms) {
            // Example: driverId 0, alarmType 3000 and two beds is kept; driverId 0 with alarmType
            // 10 is skipped, as is any alarm with no beds.
            if (((Alarm) obj).driverId == 0 && ((Alarm) obj).alarmType != 3000
                    || ((Alarm) obj).beds.size() <= 0)
                continue;
            array.add((Alarm) obj);
        }

        return array;
    }

    public final ArrayList<Alarm> getCheckedAlarms() {
        ArrayList<Alarm> array = new ArrayList<>();
        for (Object obj : alarms) {
            if (((Alarm) obj).isGeneric())
                array.add((Alarm) obj);
        }

        return array;
    }

    public final ArrayList<Alarm> getDisplayableAlarms() {
        ArrayList<Alarm> array = new ArrayList<>();
        for (Object obj : alarms) {
            // All three tests must pass, e.g. driverId 0, alarmType 12 and one bed.
            if (((Alarm) obj).driverId == 0 && ((Alarm) obj).alarmType != 3000 &&
                    ((Alarm) obj).beds.size() > 0)
                array.add((Alarm) obj);
        }

        return array;
    }

    public final boolean hasVisibleAlarms() {
        return getVisibleAlarms().size() > 0;
    }

    public final boolean hasCheckedAlarms() {
        return getCheckedAlarms().size() > 0;
    }

    /**
     * Only alarms picked by getCheckedAlarms are examined; returns true at the first with hideBeds
     * set and false when none qualify.
     */
    public final boolean hasFlaggedAlarm() {
        for (Object obj : getCheckedAlarms()) {
            if (((Alarm) obj).hideBeds)
                return true;
        }

        return false;
    }

    public final boolean hasDisplayableAlarms() {
        return getDisplayableAlarms().size() > 0;
    }

    @Override
    public final String toString() {
        Object[] array = new Object[3];
        array[0] = getClass().getSimpleName();
        array[1] = Integer.valueOf(alarms.size());
        array[2] = alarms;

        // Gives e.g. "AlarmListResponse {alarms: 2, [...]}", using the runtime subclass name and
        // the list's own toString.
        return String.format("%s {alarms: %d, %s}", array);
    }
}
