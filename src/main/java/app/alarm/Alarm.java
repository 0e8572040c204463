/*
 * Carries one alarm's identity, texts and bed list. The numeric ids are parsed from strings, and
 * bad input is logged rather than thrown. The alarm is classed from driverId, alarmType compared
 * with the common type constant, and whether any beds are listed. resolveDisplayText picks the
 * richest notification text that is present. normalizeNullStrings turns null texts into empty
 * strings before use.
 */
package app.alarm;

import app.archive.Logger2;
import app.collections.ViewUtils;

import java.util.ArrayList;

public final class Alarm
{
    /**
     * alarmType value that marks an alarm as common; when classifying, it counts the same as a
     * non-zero driverId.
     */
    private static final int ALARM_TYPE_COMMON = 3000;

//----------------------------------------------------------------------------------------------------------------------
    public int alarmType = -1;
    /**
     * Zero means no driver; isGeneric and toString both treat it that way.
     */
    public int driverId = 0;
    public String id = "";
    public String title = "";
    public String message = "";
    public final ArrayList<String> beds = new ArrayList<>();

//----------------------------------------------------------------------------------------------------------------------
    public String smallNotif= "", bigNotif= "";
    public String bannerText = "";

//----------------------------------------------------------------------------------------------------------------------
    public boolean hideBeds = false;

//----------------------------------------------------------------------------------------------------------------------
    public boolean isGeneric() {
        // Generic needs no driver, a non-common type and no beds. For example, driverId 0,
        // alarmType -1 and an empty beds list give true.
        return driverId == 0 && alarmType != ALARM_TYPE_COMMON && beds.size() <= 0;
    }

    /**
     * Only the five text fields are touched; id may still be null and beds is left as it is.
     */
    public void normalizeNullStrings() {
        if (title == null) { title = ""; }
        if (message == null) { message = ""; }

        //--------------------------------------------------------------------------------------------------------------
        if (smallNotif == null) { smallNotif = ""; }
        if (bigNotif == null) { bigNotif = ""; }
        if (bannerText == null) { bannerText = ""; }
    }

    public String resolveDisplayText()
    {
        // Prefers bigNotif, then smallNotif, each only when non-null and non-empty; bannerText is
        // the fallback and is returned even when null or empty.
        if ((bigNotif != null) && !bigNotif.isEmpty()) {
            return bigNotif;
        }
        else if ((smallNotif != null) && !smallNotif.isEmpty()) {
            return smallNotif;
        }
        else return bannerText;
    }

//----------------------------------------------------------------------------------------------------------------------
    public void setDriverId(final String s) {
        try {
            // A non-numeric string, or null, makes parseInt throw, so driverId keeps its old value
            // and only an error is logged.
            this.driverId = Integer.parseInt(s);
        }
        catch (final Exception ex) {
            Logger2.error("a", "setDriverId: Wrong ID, not a number");
        }
    }

    public void setAlarmType(final String s) {
        try {
            // On bad input alarmType keeps its previous value, which is -1 if never set, and the
            // string is passed to reportInvalid.
            this.alarmType = Integer.parseInt(s);
        }
        catch (final Exception ex) {
            ViewUtils.reportInvalid("Invalid AlarmType", s, "a");
        }
    }

//----------------------------------------------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        // Driver needs beds plus a driver or the common type, and local needs beds with neither,
        // so at most one of the three flags is true. A driver alarm with no beds is none of them.
        final boolean alarmIsDriver = (driverId != 0 || alarmType == ALARM_TYPE_COMMON) && beds.size() > 0;
        final boolean alarmIsLocal = driverId == 0 && alarmType != ALARM_TYPE_COMMON && beds.size() > 0;
        final boolean alarmIsGeneric = isGeneric();

        return String.format("{id: %s, isGeneric: %s, isLocal: %s, isDriver: %s, driverId: %d, hideBeds: %s, title: %s, message: %s, beds: %s, bigNotif: %s, smallNotif: %s, bannerText: %s}",
                      id, alarmIsGeneric, alarmIsLocal, alarmIsDriver, driverId, hideBeds, title, message, beds, bigNotif, smallNotif, bannerText);
    }
}
