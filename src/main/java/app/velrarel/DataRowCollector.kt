/*
 * Collects DataSeries and OLQueriedType items that arrive over several add calls, keyed by short
 * key and by objectKey2, and reports readiness once the number of calls reaches the expected
 * count. clear resets the state and sets that count for a new round. Each add then raises the
 * counter and merges its input into the two maps. The list getters copy the map values into new
 * ArrayLists in HashMap iteration order, which is not tied to insertion order.
 */
package app.velrarel

import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.diary.model.DataSeries
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.OLQueriedType
import java.util.Locale

class DataRowCollector {
    /**
     * Set by add once counter reaches expected, and reset only by clear.
     */
    var isReady                        : Boolean = false
    val tag                                = DataRowCollector::class.java.simpleName
    /**
     * Number of add calls since the last clear.
     */
    var counter                        : Int = 0
    val dataRows                       : HashMap<String, DataSeries> = HashMap()
    val dataQueried                    : HashMap<String, OLQueriedType> = HashMap()
    /**
     * Starts at 1, so a single add without a prior clear already makes the collector ready.
     */
    var expected                       : Int = 1

    fun add(data                    : ArrayList<DataSeries>,
            queried                 : ArrayList<OLQueriedType>) {
        counter ++
        isReady = counter >= expected
        Logger2.verbose(tag, String.format(Locale.getDefault(),"add: DEBUG: counter=%d, expected=%d, isReady=%s, data size=%d, dataRows.size=%d", counter, expected, isReady, data.size, dataRows.size))
        if (counter > expected) {
            Logger2.warn(tag, "add: WARN: counter greater than expected. Please check")
        }

        for (item in data) {
            val datapoints = item.dataPoints
            // A series whose short key is already present is not replaced. Its points go one by
            // one to addDataPoint of the stored series, and the sizes before and after show
            // whether any were taken in.
            if (dataRows.containsKey(item.getShortKey())) {
                SavedStateHelpers.logWarnLocalized(arrayOf<Any?>(item.getShortKey(), dataRows[item.getShortKey()]!!.dataPoints.size, datapoints.size), 3, Locale.getDefault(), "add: WARN: dataRows already contains key %s with %d datapoints. Add more %d?", tag)
                val sizeBefore = dataRows[item.getShortKey()]!!.dataPoints.size
                for (datapoint in datapoints) {
                    dataRows[item.getShortKey()]!!.addDataPoint(datapoint)
                }
                val sizeAfter = dataRows[item.getShortKey()]!!.dataPoints.size
                val id = item.parameterId
                // An unchanged size means addDataPoint took none of the incoming points, so they
                // are logged as discarded.
                if (sizeAfter > sizeBefore) {
                    Logger2.info(tag, String.format(Locale.getDefault(),"add: DEBUG: some datapoints have been merged for parameter '%d'. size before=%d, after=%d, key=%s", id, sizeBefore, sizeAfter,
                        item.getKey()
                    ))
                }
                else {
                    SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(id, datapoints.size, item.getShortKey()), 3, Locale.getDefault(),"add: DEBUG: nothing has been merged for parameter '%d', %d datapoints discarded from key=%s.", tag)
                }

            }
            else {
                SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(item.getShortKey(), datapoints.size), 2, Locale.getDefault(),"add: DEBUG: adding key %s with %d datapoints.", tag)
                // The first series for a key is stored as is, so later merges change that same
                // instance.
                dataRows[item.getShortKey()] = item
            }
        }

        for (item in queried) {
            // For queried items the first one wins; later items with the same objectKey2 are only
            // logged and dropped.
            if (dataQueried.containsKey(item.objectKey2)) {
                SavedStateHelpers.logWarnLocalized(arrayOf<Any?>(item.objectKey2, item), 2, Locale.getDefault(),"add: WARN: dataQueried already contains key %s, item=%s", tag)
            }
            else {
                SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(item.objectKey2, item), 2, Locale.getDefault(),"add: DEBUG: adding key %s, item=%s", tag)
                dataQueried[item.objectKey2] = item
            }
        }

        SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(dataRows.size, dataRows.keys), 2, Locale.getDefault(),"add: dataRows size=%d, keys=%s", tag)
    }

    fun getQueriedList(): ArrayList<OLQueriedType> {
        val list = ArrayList<OLQueriedType>(dataQueried.size)
        dataQueried.entries.forEachIndexed { _, entry ->
            list.add(entry.value)
        }
        return list
    }

    fun getDataRowsList(): ArrayList<DataSeries> {
        val list = ArrayList<DataSeries>(dataRows.size)
        dataRows.entries.forEachIndexed { _, entry ->
            list.add(entry.value)
        }
        return list
    }

    /**
     * Prepares a new round of expectedCount add calls. With zero or a negative count, the very
     * first add sets isReady to true.
     */
    fun clear(expectedCount : Int) {
        Logger2.verbose(tag, String.format("clear: removing dataRows(%d), dataQueried(%d)", dataRows.size, dataQueried.size))
        isReady = false
        dataRows.clear()
        dataQueried.clear()
        counter = 0
        expected = expectedCount
    }
}
