package app.diary

import app.diary.model.DataPoint
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Converts between the values the diary screens show and the data behind them: chart positions to
 * times, times to data points, text to JSON.
 */
object DiaryNoteMapper {

    /**
     * Returns the point taken at timestamp, or else the one nearest to it; null for an empty list.
     */
    @JvmStatic
    fun findDataPoint(timestamp: Long, dataPoints: List<DataPoint>): DataPoint? =
        dataPoints.firstOrNull { it.timestamp == timestamp } ?: dataPoints.minByOrNull { abs(it.timestamp - timestamp) }

    /**
     * Converts a chart's x value, which holds the time in milliseconds, back to a time.
     */
    @JvmStatic
    fun toEpochMillis(x: Double): Long = x.roundToLong()

    /**
     * Parses the text as a JSON object; null when it is empty or not a JSON object.
     */
    @JvmStatic
    fun toJson(text: String?): JSONObject? {
        if (text.isNullOrEmpty()) {
            return null
        }
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
    }
}
