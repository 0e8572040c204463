package model

import android.content.Context
import android.graphics.Color

/**
 * Level of a device event, read from its event type code: 50 low, 60 medium, 70 high, any other
 * code informational. [severity] is that code, and each level has its own chart colour.
 */
enum class EventLevel(val severity: Int, private val colour: String) {
    INFO(0, "#2196F3"),
    LOW(50, "#FFEB3B"),
    MEDIUM(60, "#FF9800"),
    HIGH(70, "#F44336");

    fun code(): Int = severity

    fun getColor(context: Context): Int = Color.parseColor(colour)

    companion object {
        /** The level of the event type code [id]. */
        @JvmStatic
        fun fromId(id: Int): EventLevel = entries.firstOrNull { it.severity == id && it != INFO } ?: INFO
    }
}
