/*
 * Media item with duration and edit flags; new items start with durationCode "-1", an empty
 * duration, and neither deleted nor added.
 */
package app.content.model;

import app.collections.ViewUtils;
import app.util3.AppUtils;

/**
 * Description of a single media item of a measurement
 */
public final class MediaItem extends MediaBase {
    public String durationCode;
    public String durationSeconds;
    public boolean deleted;
    public boolean added;
    public String location;

    public MediaItem(int type) {
        mediaType = type;
        durationCode = "-1";
        durationSeconds = "";
        deleted = false;
        added = false;
    }

    /**
     * Parses durationSeconds as an int and formats it with AppUtils.formatDuration; null, empty or
     * unparseable input gives "", e.g. "abc" prints a stack trace and returns "".
     */
    public String getDurationText() {
        String result = "";
        if ((durationSeconds != null) && !durationSeconds.isEmpty()) {
            try {
                result = AppUtils.formatDuration(Integer.parseInt(durationSeconds));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Includes the formatted duration.
        return "{" + "id: " + mediaId + ", " + "deleted: " + deleted + ", " + "added: " + added + ", " + "type=" + ViewUtils.mediaTypeName(mediaType) + ", " + "duration: " + getDurationText() + ", " + "" + "filename: " + filename + "}";
    }
}
