package app.diary.model2;

import app.archive.Logger2;
import app.ui.util2.DateUtils2;

/**
  * Represents the clinical time of a diary entry.
  *
  * This class stores the clinical timestamp and edit timestamp.
  */
public final class ClinicalTime extends DiaryEntry {

    /**
     * Both times are epoch milliseconds. hasTimeDifference(5) compares editTime minus clinicalTime
     * with 300000 and is true only if the gap is strictly greater, e.g. 300001.
     */
    public long clinicalTime; // ms
    public long editTime;     // ms

    public ClinicalTime() {
        super();
        // -1 marks an unset time. With both unset the difference is 0, so hasTimeDifference is
        // false for any minutes of zero or more.
        clinicalTime = -1;
        editTime = -1;
    }
    
    /**
     * @param minutes - the minutes to difference
     * @return true if the editTime minus the clinicalTime is greater than the <code>minutes</code>
     *         else false.
     **/
    @Override
    public final boolean hasTimeDifference(long minutes) {
        // compute time difference
        long diffMs = editTime - clinicalTime;
        // convert minutes to milliseconds for compare
        long minutesMs = (minutes * 60) * 1_000;
        // if the time difference is greater then the
        // <code>minutesMs</code> will return true
        // else false
        boolean ret = (diffMs > minutesMs);
        
        // debug information
        String tag = String.format(HASTIMEDIFFERENCE_DEFAULT,
                DateUtils2.formatEpoch(FORMATPATTERN1, editTime / 1_000), DateUtils2.formatEpoch(FORMATPATTERN1, clinicalTime / 1_000),
                diffMs, ret, minutes, minutesMs);
        // Logs on every call. The times are passed as ms / 1000, so any sub-second part is dropped
        // from the log.
        Logger2.verbose(this.tag, tag);
        
        // return the difference
        return ret;
    }
    
    /**
     * @return A string with the clinical and edit times and the numbers of tags and media.
     */
    @Override
    public String toString() {
        // The tags and media lists from DiaryEntry must be non-null here.
        return String.format(CLINICALTIME_TOSTRING,
                tag,
                DateUtils2.formatEpoch(FORMATPATTERN1, clinicalTime / 1_000),
                DateUtils2.formatEpoch(FORMATPATTERN1, editTime / 1_000),
                getTags().size(),
                getMedia().size());
    }
	
	public final String tag = ClinicalTime.class.getSimpleName();
	
	private final static String FORMATPATTERN1 = "yyyy-MM-dd HH:mm:ss";
	
	private final static String HASTIMEDIFFERENCE_DEFAULT = "hasTimeDifference: " +
            "DEBUG: editTime: %s, clinicalTime: %s, diffMs: %s, ret=%s, minutes: %d, minutesMs: %d";

	private final static String CLINICALTIME_TOSTRING =
            "%s {clinicalT: %s, editedT: %s, tags: %d, media: %d}";
	
	public static final int ZERO = 0;
}
