/*
 * Holds one widget's settings and collects its queried types and data series in patientDataRows.
 * addQueriedType and addDataRow follow the same path: scan the existing list while logging each
 * entry, note the first entry whose key equals the new one, then append the new item only when no
 * entry matched, and log a warning otherwise. Queried types are matched on objectKey2 and data
 * series on getShortKey(), so each list holds at most one item per key among the items added
 * through these methods.
 */
package app.diary.model

import app.archive.Logger2
import app.diary.dataset.DatasetCollection
import app.media.WidgetConfig
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.OLQueriedType

class WidgetPatientData {
    private val tag: String = WidgetPatientData::class.java.getSimpleName()

    var widgetId: String = ""

    /**
     * Nullable and starts as UNKNOWN; toString prints null when it is cleared.
     */
    var widgetType: WidgetType? = WidgetType.UNKNOWN

    var active: Boolean = true

    var pageId: String = ""
    var label: String = ""
    var hint: String = ""

    var patientFilter: WidgetConfig = WidgetConfig(1)

    // data rows and queried types of this widget
    val patientDataRows: DatasetCollection = DatasetCollection()

    /**
     * The lookup is a linear scan, so each add costs time in proportion to the number of queried
     * types already held.
     */
    fun addQueriedType(dataQueried: OLQueriedType) {

        val datasetCollection: DatasetCollection = this.patientDataRows
        var dataPointsQueried: OLQueriedType
        var keyMatched = false

        for (queried: OLQueriedType in datasetCollection.queriedTypes) {
            dataPointsQueried = queried
            Logger2.debug(
                this.tag,
                String.format(
                    "addPatientDataQueried: DEBUG key=%s, parameter id: %d, queryId: %d",
                    dataPointsQueried.objectKey2,
                    dataPointsQueried.parameterID,
                    dataPointsQueried.queryId
                )
            )

            // After the first match the loop keeps running only to log the remaining entries;
            // those later entries are not compared.
            if (!keyMatched) {
                // Kotlin == calls equals and treats two null keys as equal.
                keyMatched = dataQueried.objectKey2 == dataPointsQueried.objectKey2

                if (keyMatched) {
                    Logger2.info(
                        this.tag,
                        String.format(
                            "addPatientDataQueried: DEBUG {#%s} parameter id: %d queryId: %d, already set in patientDataRow.",
                            dataQueried.objectKey2,
                            dataQueried.parameterID,
                            dataQueried.queryId
                        )
                    )
                }
            }
        }

        if (!keyMatched) {
            Logger2.info(
                this.tag,
                String.format(
                    "addPatientDataQueried: DEBUG: key '%s' not found. Adding..",
                    dataQueried.objectKey2
                )
            )
            // Appended at the end, so queriedTypes keeps the order in which new keys arrived.
            datasetCollection.queriedTypes.add(dataQueried)
            return
        }
        Logger2.warn(
            this.tag,
            String.format(
                "addPatientDataQueried: WARN: key '%s' found. Datapoints not added",
                dataQueried.objectKey2
            )
        )
    }

    fun addDataRow(dataRow: DataSeries) {
        // Throws NullPointerException when dataPoints is null, before anything is logged or added.
        // Otherwise the size only picks between info and warning, and an empty row is still added
        // if its key is new.
        val hasData = (dataRow.dataPoints!!.size > 0)
        val datasetCollection: DatasetCollection = this.patientDataRows
        var dataPointContained: DataSeries?
        var keyMatched = false

        if (hasData) {
            Logger2.info(
                this.tag,
                String.format(
                    "addPatientDataRow: patientDataRow.size=%d, widgetId=%s, key=%s, parameter id: %d, data point: %d",
                    datasetCollection.dataSeries!!.size,
                    this.widgetId,
                    dataRow.getShortKey(),
                    dataRow.parameterId,
                    dataRow.dataPoints!!.size
                )
            )
        } else {
            Logger2.warn(
                this.tag,
                String.format(
                    "addPatientDataRow: WARN! No data for widgetId=%s, parameter id: %d",
                    this.widgetId,
                    dataRow.parameterId
                )
            )
        }


        // Elements are cast to DataSeries one by one; an element of any other type would throw
        // ClassCastException here.
        val iterator: MutableIterator<*> = datasetCollection.dataSeries.iterator()
        while (iterator.hasNext()) {
            dataPointContained = iterator.next() as DataSeries
            Logger2.debug(
                tag, String.format(
                    "addPatientDataRow: DEBUG {#%s} key=%s, parameter id: %d, data point: %d",
                    dataPointContained.getKey(), dataPointContained.getShortKey(), dataPointContained.parameterId,
                    dataPointContained.dataPoints!!.size
                )
            )

            if (!keyMatched) {
                // Example: with rows keyed a and b held, adding a row keyed b logs the warning
                // below and leaves two rows, while a row keyed c becomes the third.
                keyMatched = dataRow.getShortKey().equals(dataPointContained.getShortKey())

                if (keyMatched) {
                    Logger2.info(
                        tag, String.format(
                            "addPatientDataRow: DEBUG {#%s} parameter id: %d, already set in patientDataRow.",
                            dataRow.getKey(),
                            dataRow.parameterId
                        )
                    )
                }
            }
        }

        if (!keyMatched) {
            Logger2.info(
                tag, String.format(
                    "addPatientDataRow: DEBUG: key '%s' not found. Adding..",
                    dataRow.getShortKey()
                )
            )
            datasetCollection.dataSeries.add(dataRow)
            return
        }
        Logger2.warn(
            tag, String.format(
                "addPatientDataRow: WARN: key '%s' found. Datapoints not added",
                dataRow.getShortKey()
            )
        )

    }

    override fun toString(): String {
        return String.format(
            "widgetId: %s, widgetType: %s, pageId: %s, label: %s",
            this.widgetId, this.widgetType, this.pageId, this.label
        )
    }
}
