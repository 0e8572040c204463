package app.util

import app.model4.MeasurementItem
import types.DatasetType

/**
 * One vitals dataset, standard or actual: its ids, names, type, items and score.
 */
class DatasetHolder(val kind: Int) {
    var actualId: String? = null
    var standardId: String? = null
    var dateTimeClinicalUTC: String? = null
    var name: String? = null
    var nameTranslated: String? = null
    var type: DatasetType? = null
    var ocrDeviceId: Int? = null
    var items: MutableList<MeasurementItem>? = null
    var helpLink: String? = null
    var scoreResult: Double? = null
    var scoreDescription: String? = null
    var scoreColorCode: String? = null

    override fun toString(): String =
        String.format("{ ActualId: %s, StandardId: %s, Name: %s, Type: %s }", actualId, standardId, name, type)
}
