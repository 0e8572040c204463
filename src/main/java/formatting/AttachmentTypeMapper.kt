package formatting

import android.content.Context
import app.ui.util2.DateUtils2

/**
 * Formats the times shown beside dashboard values.
 */
object AttachmentTypeMapper {

    /**
     * An epoch time in seconds as local date and time; with [shortToday], a time of today shows
     * the time alone.
     */
    @JvmStatic
    fun formatTimestamp(context: Context, epochSeconds: Long, shortToday: Boolean): String {
        return if (shortToday && DateUtils2.isToday(epochSeconds)) {
            DateUtils2.formatTime(context, epochSeconds)
        } else {
            DateUtils2.formatDateTime(context, epochSeconds)
        }
    }
}
