/*
 * An immutable reading with its timestamp, optional alarm timestamp, verification flag and note.
 * formattedTimestamp renders it as UTC ISO-8601 with milliseconds; for example, 0 gives
 * 1970-01-01T00:00:00.000Z.
 */
package app.diary.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimedValue(
    val timestamp: Long,
    val alarmTimestamp: Long = 0L,
    val value: String = "",
    val isAlarm: Boolean = false,
    val isVerified: Boolean = false,
    val note: String = ""
) {
    val formattedTimestamp: String
        get() {
            val date = Date(timestamp)
            @Suppress("SpellCheckingInspection")
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("Etc/UTC")
            return sdf.format(date)
        }

    override fun toString(): String {
        return String.format("{tsUTC: %d, atUTC: %d, isAlarm: %s, value: %s}",
                timestamp, alarmTimestamp, isAlarm, value)
    }
}
