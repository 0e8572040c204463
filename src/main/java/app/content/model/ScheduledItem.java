package app.content.model;

import app.archive.Logger2;
import app.util.ToastUtils;

import java.util.Locale;

/**
 * enabled and reminder are boxed, so isActiveAt and toString throw if either is still null.
 */
public final class ScheduledItem {
    public String id;
    public String name;
    public String description;
    public String providerId;
    public String sdId;
    public String startTime;
    public Boolean enabled;
    public Boolean reminder;
    public String pagingFlag;
    public int scoreType;
    public String scheduleType;
    public String intervalMinutes;
    public String lastEntryUtc;
    public int historyCount;

    /**
     * Returns the last entry time plus the interval (minutes converted to seconds).
     *
     * @return 0 if no valid time
     */
    public long expireTimestamp() {
        // 0 means no expiry time: empty lastEntryUtc, a non-positive entry time, or an unparsable
        // field. Example: lastEntryUtc "1000" and intervalMinutes "5" give 1000 + 300 = 1300.
        long ans = 0;
        // lastEntryUtc must be non-null, as this check runs outside the try.
        if (0 < lastEntryUtc.length()) {
            try {
                long interval = 60 * Long.parseLong(intervalMinutes);
                long entryTime = Long.parseLong(lastEntryUtc);
                if (0 < entryTime) {
                    ans = entryTime + interval;
                } else {
                    Logger2.warn("e", "getExpireTimestamp: WARN: invalid LastEntryUTC!");
                } // if/else
            } catch (Exception ex) {
                ex.printStackTrace();
            } // try/catch
        } // if
        return ans;
    }

    /**
     * Maps the schedule type (empty counts as 0) to the timing code; unknown types are logged and yield 1.
     *
     * @see #isActiveAt(long)
     */
    public int timingCode() {
        // Returned for unknown or unparsable types, after a warning.
        int ans = 1;
        int type;

        // Null or empty counts as type 0, giving 2; a non-numeric string becomes -1 and falls to
        // the default.
        if ((null == scheduleType) || scheduleType.equals("")) {
            type = 0;
        } else {
            try {
                type = Integer.parseInt(scheduleType);
            } catch (Exception ex) {
                ex.printStackTrace();
                type = -1;
            } // try/catch
        } // if/else

        // Types 0 to 4 map to codes 2 to 6, e.g. type 3 gives 5.
        switch (type) {
            case 0:
                ans = 2;
                break;
            case 1:
                ans = 3;
                break;
            case 2:
                ans = 4;
                break;
            case 3:
                ans = 5;
                break;
            case 4:
                ans = 6;
                break;
            default:
                Logger2.warn("e", String.format(Locale.getDefault(), "get: WARN: Unhandled SCHEDULE_TYPE '%d' !", type));
        } // switch
        return ans;
    }

    /**
     * Returns whether an active entry is due at the given time.
     *
     * @param now time stamp to be used for checking if there is an active entry
     * @return true if active, false if dead
     * @see #timingCode()
     */
    public boolean isActiveAt(long now) {
        // is this measurement item available at all
        if (!enabled) {
            return false;
        }
        // Only codes 4 and 5, i.e. schedule types 2 and 3, can be active.
        if ((timingCode() != 4) && (timingCode() != 5)) {
            return false;
        }
        // Never-entered items are due at once; otherwise due once the expiry has passed. A bad
        // expiry of 0 is due for any positive now.
        return lastEntryUtc.isEmpty() || (expireTimestamp() < now);
    }

    public boolean hasHistory() {
        return (historyCount > 0);
    }

    public boolean isScore() {
        return (scoreType == 1);
    }

    @Override
    public String toString() {
        Boolean wae = reminder;
        boolean wae2 = wae;
        wae = enabled;
        boolean wae3 = wae;
        final boolean wae4 = hasHistory();
        final boolean wae5 = isScore();
        return "{" + "ID: " + id + ", " + "Name: " + name + ", " + "PaID: " + providerId + ", " + " " + "SdID: " + sdId + ", " + "Interval: " + intervalMinutes + ", " + "LastEntryUTC: " + lastEntryUtc + ", " + "Reminder: " + wae2 + ", " + "isHistoryAvailable: " + wae4 + ", " + "Timing: " + scheduleType + ", " + "IsPaged: " + ToastUtils.parseBool(pagingFlag) + ", " + "isEnabled: " + wae3 + ", " + "isScore: " + wae5 + "}";
    }
} // class ScheduledItem
