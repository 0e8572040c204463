/*
 * Reminder settings whose interval comes from intervalValue, with intervalText as fallback.
 */
package app.content.model;

import app.archive.Logger2;

import java.util.Locale;

/**
 * A 'reminder setting' holds when some schedule entry is due or was deleted.
 */
public final class ReminderSetting {

    public String id;
    public String name;
    public String typeText;
    public String description;
    public String deletedUtc;
    public String intervalText;
    public String intervalValue;
    public boolean reminder;
    public boolean enabled;

    /**
     * A null or unparseable intervalValue throws inside the try, is logged, and leaves -1, which
     * triggers the fallback; a parsed value of -1 does too.
     */
    public int getIntervalMinutes() {
        int ans = -1;
        try {
            if (!intervalValue.isEmpty()) {
                ans = Integer.parseInt(intervalValue);
            }
        } catch (Exception ex) {
            Logger2.error("m", "getInterval: (1) ERROR '" + ex.getMessage() + "' in " + name);
            ex.printStackTrace();
        }
        // try alternative...
        if (ans == -1) {
            // Example: intervalValue "" and intervalText "15" gives 15; if both are empty or
            // invalid the result is 0.
            ans = 0;  // initialize
            try {
                if (!intervalText.isEmpty()) {
                    ans = Integer.parseInt(intervalText);
                }
            } catch (Exception ex) {
                Logger2.error("m", "getInterval: (2) ERROR '" + ex.getMessage() + "' in " + name);
                ex.printStackTrace();
            }
        }
        return ans;
    }

    @Override
    public String toString() {
        // Computing the interval here can log parse errors each time the object is printed.
        final int interval = getIntervalMinutes();
        return String.format(Locale.getDefault(), "{ID: %s, Name: %s,  Type: %s, Interval: %d, DeletedUTC: %s, Reminder: %s}", id, name, typeText, interval, deletedUtc, reminder);
    } // toString()
}
