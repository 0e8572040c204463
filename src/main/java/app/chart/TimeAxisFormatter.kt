/*
 * Formats chart axis values as date-time text by converting each float value and passing it, with
 * the context, to DateUtils2.formatDateTime.
 */
package app.chart

import android.content.Context

import app.diary.model.DataPoint

import formatter.ValueFormatter

import app.ui.util2.DateUtils2

class TimeAxisFormatter(val context: Context) : ValueFormatter() {
    val tag = TimeAxisFormatter::class.java.simpleName
    var values = ArrayList<DataPoint>()
    private val enabled = true;

    override fun formatLabel(value: Float): String {
        // The float is truncated to a Long before integer division by 1000, so remainders are
        // dropped: 1500.7 becomes 1500, then 1.
        val result = DateUtils2.formatDateTime(context, (value.toLong() / 1000));
        if (enabled) {
            val timestamp = values.firstOrNull()?.timestamp
        }
        return result
    }
}
