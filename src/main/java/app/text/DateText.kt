package app.text

import vitals.VitalsDateFormats
import java.util.Date

/**
 * Writes a date picked for a dataset row as the row's value text, in the ISO form the server reads.
 */
object DateText {
    @JvmStatic
    fun format(date: Date): String = VitalsDateFormats.isoDateTimeFormat.format(date)
}
