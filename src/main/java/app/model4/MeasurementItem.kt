/*
 * Holds one measurement's raw fields, mostly nullable values read and written directly, and
 * derives display values from them: a label with fallbacks, a relative time from lastUpdated, and
 * flags for whether the item is displayable and has a quantity. Two properties are aliases for
 * subtitle and icon, so each alias and its backing field always hold the same value. Each item
 * also carries its own list of PlaybackSession objects, empty when the item is created.
 */
package app.model4

import strings.StringUtils
import android.text.format.DateUtils
import app.ui.util2.FileUtils
import types.MediaType
import types.ValueType
import util.ToastUtils
import vitals.VitalsDateFormats

class MeasurementItem {
    var id: String? = null
    var name: String? = null
    var label: String? = null
    var labelTranslated: String? = null
    var unit: String? = null
    var value: String? = null
    var source: String? = null
    var group: String? = null
    var category: String? = null
    var hasThreshold: Boolean? = null
    var minValue: Double? = null
    var maxValue: Double? = null
    var dataSource: ValueType? = null
    var format: String? = null
    var options: ArrayList<SelectOption>? = null
    var subtitle: String? = null
    var icon: String? = null
    var isPrimary: Boolean? = null
    var lastUpdated: String? = null
    var sortOrder: Int? = null
    var isVisible: Boolean? = null
    var description: String? = null
    var descriptionTranslated: String? = null
    /**
     * Delegates to subtitle, so setting conditionalItemId also changes subtitle and therefore
     * hasQuantity; the next line does the same with icon.
     */
    var conditionalItemId: String? by this::subtitle
    var conditionalSubItemId: String? by this::icon
    var ocrParameterId: Int? = null
    var ocrAccepted: Boolean? = null

    var displayType: MediaType = MediaType.UNKNOWN

    var history = ArrayList<PlaybackSession>()

    val isDisplayable: Boolean
        get() {
            // Any non-empty lastUpdated counts as data, even one made only of spaces, because the
            // length check alone accepts it.
            val data = (lastUpdated != null && (lastUpdated?.length ?: 0) > 0) || (lastUpdated?.let { !StringUtils.isBlank(it) } ?: false)
            // Items without a timestamp are still displayable when their data source is DAS, SCORE
            // or SQL.
            return data || (dataSource == ValueType.DAS || dataSource == ValueType.SCORE || dataSource == ValueType.SQL)
        }

    val displayLabel: String
        get() {
            // An empty label or labelTranslated is not null, so it is returned as is; the fallback
            // applies only when both are null, giving "OCR" for OCR images and an empty string
            // otherwise.
            if (displayType === MediaType.OCR_IMAGE) {
                return labelTranslated ?: label ?: "OCR"
            }
            return labelTranslated ?: label ?: ""
        }

    // Human readable relative time span (e.g. 3 mins ago)
    val relativeTime: String
        get() {
            if ((!lastUpdated.isNullOrEmpty()) && ((lastUpdated?.length ?: 0) > 0)) {
                val dateFormat = VitalsDateFormats.isoDateTimeFormat
                val time = ToastUtils.parseDate(lastUpdated!!).time
                // The span is measured against FileUtils.getTimestamp() to the second and abbreviated, e.g.
                // "3 mins ago".
                return DateUtils.getRelativeTimeSpanString(
                    time, FileUtils.getTimestamp(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL
                ).toString()
            }
            // A null or empty lastUpdated yields an empty string rather than a time span.
            return ""
        }

    val hasQuantity: Boolean
        get() {
            return subtitle != null && (subtitle?.length ?: 0) > 0
        }

    override fun toString(): String {
        // If formatting throws, the default Object representation is returned instead.
        return try {
            val formatted = String.format(
                "{ Id: %s, Name: %s, Label: %s, LabelTranslated: %s, Unit: %s, Value: %s, Type: %s }",
                id, name, label, labelTranslated, unit, value, displayType
            )
            formatted
        } catch (e: Exception) {
            super.toString()
        }
    }
}
