/*
 * Holds one string reading with its epoch-millisecond timestamp, plus alarm, critical, unit, label
 * and highlight fields, and renders it for logs.
 */
package app.diary.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class DataPoint(open var value: String, open var timestamp: Long) {

    private val tag = DataPoint::class.java.simpleName
    open var isAlarm = false
    open var isCritical = false
    open var unit = ""
    open var label = ""
    open var highlighted = false

    fun toDebugString(): String {
        val ts = formatTimestamp("yyyyMMdd HH:mm:ss")
        @Suppress("SpellCheckingInspection")
        return String.format("{%s --> %s}", ts, value)
    }

    /**
     * Builds a new SimpleDateFormat on every call, so no formatter instance is shared between
     * threads. It always formats in UTC, using the device's default locale for symbols.
     */
    fun formatTimestamp(format: String): String {
        val date = Date(timestamp)
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("Etc/UTC")
        return sdf.format(date)
    }

    override fun toString(): String {
        @Suppress("SpellCheckingInspection")
        return String.format(
            "%s {timestampUTC: %d, value: %s}",
            tag,
            timestamp,
            value
        )
    }
}
