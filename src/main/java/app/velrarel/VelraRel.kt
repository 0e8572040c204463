/*
 * Turns a list of ParameterConfig rows into a grid: an ordered LabelItem list for the rows and a
 * TreeMap of columns keyed by TimestampKey, with one single-point ParameterConfig copy per row in
 * each column. setPatientLabData and setLabelFilter store their input and start a background
 * CacheBuildTask. Under the object's lock, that task reorders and groups rows into labels,
 * rebuilds the column map, and then posts the callback to the Handler of the starting thread.
 * Readers walk timestamps and call getDatapointsByTimestamp or the companion variant to get one
 * TimedValue per label for a column. Changes to param or the filter take effect only at the next
 * rebuild.
 */
package app.velrarel

import android.os.Handler
import app.archive.Logger2
import app.dialog.ErrorCallback
import app.diary.model.ParameterConfig
import app.diary.model.ParameterizedQuery
import app.diary.model.TimedValue
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ParameterDTO
import java.util.TreeMap
import java.util.TreeSet

class VelraRel {
    @JvmField
    val logTag = VelraRel::class.java.simpleName

    /**
     * parameters sets the row order and which rows are kept. offset selects the aggregator text
     * used to group labels.
     */
    var param: ParameterizedQuery = ParameterizedQuery()

    /**
     * Filter used by every rebuild; rows whose label or name does not contain its key, ignoring
     * case, are left out.
     */
    private var labelFilter: SearchInfo = SearchInfo()

    /**
     * Map<list per instant>
     */
    val data: MutableMap<TimestampKey, MutableList<ParameterConfig>> = TreeMap()

    /**
     * List of all labels
     */
    val labels: MutableList<LabelItem> = ArrayList()

    /**
     * List of all data
     */
    private val rows: MutableList<ParameterConfig> = ArrayList()

    @JvmField
    val alarmCount: MutableMap<Long, Int> = HashMap()

    /** True when [filter] differs from the label filter the grid was last built with. */
    fun isFilterPending(filter: SearchInfo): Boolean = labelFilter != filter

    /**
     * Holds the same monitor as CacheBuildTask, so rows are never cleared while a rebuild is
     * reading them.
     */
    @Synchronized
    fun setPatientLabData(patientLabDataList: ArrayList<ParameterConfig>, callback: ErrorCallback) {
        // Both lists are emptied before the empty check, so empty input leaves no labels while the
        // old column map stays.
        labels.clear()
        rows.clear()

        if (patientLabDataList.isEmpty()) {
            Logger2.warn(logTag, "setPatientLabData: WARN olPatientLabDataList is null or empty")
            // A null error is the completion signal on every path, including this early exit.
            callback.onError2(null)
            return
        } else {
            Logger2.info(logTag, String.format("setPatientLabData: olPatientLabDataList size: %d", patientLabDataList.size))
        }

        rows.addAll(patientLabDataList)

        // Cache creation in background
        val cacheThread = Thread(CacheBuildTask(Handler(), callback, TASK_REBUILD_ALL))
        // Handler() binds to the calling thread, which must have a Looper; the callback later runs
        // on that thread.
        cacheThread.start()
    }

    fun setLabelFilter(labelFilter: SearchInfo, callback: ErrorCallback) {
        Logger2.verbose(logTag, String.format("setLabelFilter: %s, callback=%s", labelFilter, callback))
        // Equality comes from SearchInfo.equals. An unchanged filter completes at once, without a
        // rebuild.
        if (this.labelFilter == labelFilter) {
            Logger2.warn(logTag, String.format("setLabelFilter: %s, WARN! no change detected!", labelFilter))
            callback.onError2(null)
            return
        }
        // A new SearchInfo built from key and optional is stored, so the caller's instance is not
        // kept.
        this.labelFilter = SearchInfo(labelFilter.key, labelFilter.optional)

        // Cache creation in background
        val cacheThread = Thread(CacheBuildTask(Handler(), callback, TASK_REBUILD_ALL))
        cacheThread.start()
    }

    /**
     * Runs inside CacheBuildTask under the lock. It reorders rows to the configured parameter
     * order, then groups them by aggregator text and returns headers and items in display order.
     */
    fun generateLabelsOptimized(): ArrayList<LabelItem> {
        Logger2.debug(logTag, String.format("generateLabelsOptimized: start"))
        val retList = ArrayList<LabelItem>()
        Logger2.debug(logTag, String.format("generateLabelsOptimized: param list start"))

        // Sort parameters by configured position (rows are reordered in place)
        val sortedRows = rows
        Logger2.info(logTag, String.format("generateLabelsOptimized: DEBUG: list(%d)=%s", sortedRows.size, sortedRows))

        if (param.parameters.isNotEmpty()) {
            Logger2.verbose(
                logTag,
                String.format("sortParametersByPosition: DEBUG: parameters found in configuration=%d", param.parameters.size)
            )
            if (sortedRows.size > param.parameters.size) {
                Logger2.debug(
                    logTag,
                    String.format(
                        "sortParametersByPosition: INFO: list contains %d items but configurations have %d items",
                        sortedRows.size, param.parameters.size
                    )
                )
                for (item in sortedRows) {
                    Logger2.debug(logTag, String.format("sortParametersByPosition: DEBUG: list item: %s", item))
                }
            }
            val sortedRows2 = ArrayList<ParameterConfig>()
            // Configs are visited in list order, so the list order becomes the row order. A
            // parameters value that is not an ArrayList fails this cast.
            for (dto in param.parameters as ArrayList<ParameterDTO>) {
                Logger2.debug(
                    logTag,
                    String.format(
                        "sortParametersByPosition: param pos #%d objectKey=%s, item=%s",
                        dto.position, dto.objectKey, dto
                    )
                )
                val tmpParamList = ArrayList<ParameterConfig>()
                // A row is kept for a config only when its parameter, type and query ids match the
                // config's parameter, unit and query ids.
                for (rowItem in sortedRows) {
                    if (rowItem.parameterId == dto.parameterID
                        && rowItem.typeId == dto.unitID
                        && rowItem.queryId == dto.queryID
                    ) {
                        tmpParamList.add(rowItem)
                    }
                }
                if (tmpParamList.size > 0) {
                    Logger2.info(logTag, String.format("sortParametersByPosition: adding %d result item..", tmpParamList.size))
                    sortedRows2.addAll(tmpParamList)
                } else {
                    Logger2.warn(
                        logTag,
                        String.format(
                            "sortParametersByPosition: WARN! param '%d', queryId: '%d': config found but no rows/data (result=%s)",
                            dto.parameterID, dto.queryID, tmpParamList
                        )
                    )
                }
            }

            // Sizes differ when some rows match no config, since those are dropped, or when a row
            // matches several configs, since it is then added once per config.
            if (sortedRows.size != sortedRows2.size) {
                Logger2.warn(logTag, "sortParametersByPosition: WARN: check lists!")
            }

            for (item in sortedRows2) {
                Logger2.info(logTag, String.format("sortParametersByPosition: DEBUG: outList item: %s", item))
            }
            // sortedRows is the rows list itself, so dropped rows are gone for buildGridMap and
            // for every later rebuild until setPatientLabData supplies rows again.
            sortedRows.clear()
            sortedRows.addAll(sortedRows2)
        }
        Logger2.info(logTag, String.format("generateLabelsOptimized: DEBUG: list(%d)=%s", sortedRows.size, sortedRows))
        Logger2.debug(logTag, String.format("generateLabelsOptimized: param list end"))

        // Group labels by the configured aggregator
        Logger2.debug(logTag, String.format("generateLabelsOptimized: aggregator map start"))
        val specimens: HashMap<String, MutableList<LabelItem>> = HashMap()
        for (datarow in sortedRows) {
            Logger2.info(logTag, String.format("generateLabelsOptimized: olPatientLabData=%s", datarow))
            val specimenCode: String

            // (NECESSARIO PER ORDINAMENTO LABEL)
            specimenCode = when (param.offset) {
                0 -> ""
                1 -> datarow.aggregator1Text
                2 -> datarow.aggregator2Text
                3 -> datarow.aggregator3Text
                else -> "INVALID_RULE_ID"
            }
            val rowItem = LabelItem(datarow)

            if (!labelFilter.isEmpty()) {
                if (labelFilter.isEmpty()) {
                    continue
                }
                // A label is required here whenever a filter is set; a null label fails.
                if (!rowItem.label!!.contains(labelFilter.key, true)) {
                    continue
                }
            }
            if (!specimens.containsKey(specimenCode)) {
                specimens[specimenCode] = ArrayList()
            }
            specimens[specimenCode]!!.add(rowItem)
        }
        Logger2.debug(logTag, String.format("generateLabelsOptimized: aggregator map end"))
        Logger2.debug(logTag, String.format("generateLabelsOptimized: aggregator map add labels start"))

        //
        // Aggregate and sort labels
        //
        val keys = specimens.keys
        // Sorting the group keys makes group order independent of row order. For example, with
        // offset 1 and rows with aggregator texts B, A, B, the result is entry A, row A, entry B,
        // row B1, row B2.
        val sortedKeys = TreeSet<String>()
        keys.toCollection(sortedKeys)
        for (key in sortedKeys) {
            // The empty key gets no group entry, so with offset 0 the result holds the rows alone.
            if (key.length > 0) {
                // Do not display section root
                retList.add(LabelItem(key))
            }
            for (rowItem in specimens[key]!!) {
                if (labelFilter.isEmpty()) {
                    retList.add(rowItem)
                } else if (rowItem.label!!.contains(labelFilter.key, true)) {
                    Logger2.info(logTag, String.format("generateLabelsOptimized: rowItem=%s", rowItem))
                    retList.add(rowItem)
                }
            }
        }
        Logger2.debug(logTag, String.format("generateLabelsOptimized: aggregator map add labels end"))
        Logger2.debug(logTag, String.format("generateLabelsOptimized: ret(%d)=%s", retList.size, retList))
        Logger2.debug(logTag, String.format("generateLabelsOptimized: end"))
        return retList
    }

    /**
     * Build grid map
     */
    fun buildGridMap() {
        // Rebuilds the column map from rows. It first records, per timestamp, the largest point
        // count of any row, then gives every row that many slots at that timestamp.
        Logger2.debug(logTag, "Grid mapping perftot start")

        //
        // Populate mapped data
        //
        data.clear()
        val sortedRows = rows
        Logger2.debug(logTag, String.format("generateMap: olPatientLabDataList size: %d", sortedRows.size))

        //
        // Generate timestamp occurrency
        //
        Logger2.debug(logTag, "Grid mapping perf start occur")
        Logger2.verbose(
            "f",
            String.format("calcolateTimestampOccurrencyOptimized: olPatientLabDataList size: %d", sortedRows.size)
        )

        // Calcolo il numero di occorrenze di ogni timestamp (NECESSARIO PER "distribuire")
        val maxOccurrency = HashMap<Long, Int>()
        // This pass covers all rows, including ones the filter later skips, so padding reflects
        // the largest count among all rows.
        for (parameterConfig in sortedRows) {
            val occurrency = parameterConfig.countByTimestamp
            // Each row's per-timestamp counts are reset and refilled from dataByTimestamp on every
            // build.
            occurrency.clear()
            if (parameterConfig.dataPoints.size > 0) {
                for (timestamp in parameterConfig.dataByTimestamp.keys) {
                    val tsPointsNum = parameterConfig.dataByTimestamp[timestamp]!!.size
                    occurrency[timestamp] = tsPointsNum

                    if (maxOccurrency.containsKey(timestamp)) {
                        val currentParamDataIndexNum = maxOccurrency[timestamp]!!
                        if (currentParamDataIndexNum < tsPointsNum) {
                            maxOccurrency[timestamp] = tsPointsNum
                        }
                    } else {
                        maxOccurrency[timestamp] = tsPointsNum
                    }
                }
            }
        }
        Logger2.debug(logTag, "Grid mapping perf end occur")

        //
        // Distribute points
        //
        for (parameterConfig in sortedRows) {

            //
            // Filter "search" items
            //
            // Only if list has timestamps..
            if (parameterConfig.dataPoints.size > 0) {

                // This filter matches parameterName, while label generation matches the LabelItem
                // label.
                if (!labelFilter.isEmpty()) {
                    if (labelFilter.isEmpty()) {
                        continue
                    }
                    if (!parameterConfig.parameterName.contains(labelFilter.key, true)) {
                        continue
                    }
                }
                for (timestamp in parameterConfig.dataByTimestamp.keys) {

                    // Ottengo la lista dei punti
                    val alarmsAtTimestamp = parameterConfig.dataByTimestamp[timestamp]!!

                    // Collect points and pad with empty values up to the max occurrency of the timestamp
                    val points: MutableList<TimedValue> = ArrayList()
                    points.addAll(alarmsAtTimestamp)
                    // Every timestamp in any row was recorded in the first pass, so this lookup
                    // always finds a value.
                    val maxPointNum = maxOccurrency[timestamp]!!
                    val missingPointsNum = maxPointNum - points.size
                    // Adds one blank TimedValue per missing point; the loop is skipped when this
                    // row holds the maximum.
                    for (pointIndex in missingPointsNum downTo 1) {
                        points.add(TimedValue(timestamp))
                    }

                    //
                    // Add or update mapped values
                    //
                    points.reverse()
                    // The reversal above puts padding first. With a maximum of 2 at T, a row with
                    // a1, a2 gives slot 0 = a2 and slot 1 = a1, while a row with only b1 gives
                    // slot 0 = blank and slot 1 = b1.
                    for (dataIndex in points.indices) {
                        val key: TimestampKey = TimestampKey(dataIndex, timestamp)
                        if (!data.containsKey(key)) {
                            data[key] = ArrayList()
                        }
                        // Each slot gets its own copy holding only that slot's point, so readers
                        // find exactly one point at the timestamp.
                        val newParam: ParameterConfig = ParameterConfig(
                            parameterConfig.index, parameterConfig.parameterId, parameterConfig.typeId,
                            parameterConfig.queryId, parameterConfig.parameterName, parameterConfig.unitName,
                            parameterConfig.aggregator1Text, parameterConfig.aggregator2Text,
                            parameterConfig.aggregator3Text, parameterConfig.range
                        )
                        newParam.addDataPoint(points[dataIndex], false)
                        data[key]!!.add(newParam)
                    }
                }
            }
        }
        Logger2.debug(logTag, "Grid mapping perftot end")
    }

    /**
     * Runnable run on a worker thread. requestedAction chooses a full rebuild of labels and map,
     * or a rebuild of the map only.
     */
    inner class CacheBuildTask(private val handler: Handler, private val callback: ErrorCallback, private val requestedAction: Int) : Runnable {
        override fun run() {
            // Locks the outer instance, the same monitor setPatientLabData uses, so overlapping
            // rebuilds run one after another.
            synchronized(this@VelraRel) {
                when (requestedAction) {
                    TASK_REBUILD_ALL -> {
                        // Labels
                        val labels = generateLabelsOptimized()
                        // Labels are replaced only after generation finishes, so generation never
                        // reads a half-cleared list.
                        this@VelraRel.labels.clear()
                        this@VelraRel.labels.addAll(labels)
                        Logger2.verbose(logTag, String.format("run: REBUILD_ALL: labels size=%d", this@VelraRel.labels.size))
                        Logger2.verbose(logTag, String.format("run: REBUILD_ALL: %s", this@VelraRel.labels))
                        // Data
                        buildGridMap()
                    }
                    TASK_REBUILD_DATA -> {
                        buildGridMap()
                    }
                    else -> Logger2.warn(logTag, String.format("run: ERROR: invalid task=%d", requestedAction))
                }
            }
            // Posted outside the lock and after any action, including an invalid one, so the
            // callback always fires on the Handler's thread.
            handler.post { callback.onError2(null) }
        }
    }

    /**
     * A copy of the column keys in the TreeMap's key order, so callers can iterate it while a
     * rebuild changes data.
     */
    val timestamps: ArrayList<TimestampKey>
        get() {
            val ret = ArrayList<TimestampKey>()
            ret.addAll(data.keys)
            return ret
        }

    /**
     * Return all datapoints at time point
     */
    fun getDatapointsByTimestamp(timestamp: Long, dataIndex: Int, objKey: String): ArrayList<TimedValue> {
        // A column is addressed by slot index and timestamp, matching the keys buildGridMap
        // creates.
        val mapKey: TimestampKey = TimestampKey(dataIndex, timestamp)
        val retList = ArrayList<TimedValue>()
        val points = data[mapKey]
        // A missing column gives an empty list instead of one entry per label.
        if (points == null) {
            ArrayList<TimedValue>()
            Logger2.warn(
                logTag,
                String.format("getAllDatapointsByTimestamp: WARN: no points found for mapKey=%s, labelFilter=%s", mapKey, labelFilter)
            )
            return ArrayList<TimedValue>()
        }

        Logger2.debug(
            logTag,
            String.format(
                "getAllDatapointsByTimestamp: mapKey=%s, objKey=%s, points.size=%d, labels.size=%d",
                mapKey, objKey, points.size, labels.size
            )
        )
        for (li in labels) {
            // A non-empty objKey limits the result to labels whose subtitle equals it; an empty
            // one keeps every label.
            if (objKey.length > 0) {
                if (objKey != li.subtitle) {
                    continue
                }
            }
            // Each label entry adds one value, so the result lines up with labels.
            if (li.header) {
                // Cannot fill
                retList.add(TimedValue(0L))
            } else {
                // Among this column's copies, those whose key equals the label's subtitle belong
                // to this row.
                val newList = points.filter { it.key == li.subtitle }
                if (newList.isEmpty()) {
                    retList.add(TimedValue(mapKey.timestamp))
                } else {
                    // Take the last matching parameter
                    val param = newList[newList.size - 1]

                    val tmp = param.dataPoints.filter { it.timestamp == mapKey.timestamp }
                    // Throws unless the copy has exactly one point at the timestamp; copies made
                    // by buildGridMap hold one.
                    if (tmp.isEmpty() || tmp.size > 1) {
                        throw RuntimeException(String.format("getAllDatapointsByTimestamp: invalid tmp(%d) data", tmp.size))
                    }
                    val dp = tmp[0]

                    // Builds a fresh TimedValue with the column's timestamp and the point's alarm
                    // time, value, flags and note.
                    retList.add(TimedValue(mapKey.timestamp, dp.alarmTimestamp, dp.value, dp.isAlarm, dp.isVerified, dp.note))
                }
            }
        }
        return retList
    }

    companion object {
        /**
         * Action codes for CacheBuildTask; both setters start REBUILD_ALL.
         */
        private const val TASK_REBUILD_DATA = 0
        private const val TASK_REBUILD_ALL = 1

        /**
         * Return all datapoints at time point for every label
         */
        fun getDatapointsByTimestampOptimized(
            mg: VelraRel, timestamp: Long,
            dataIndex: Int
        ): ArrayList<TimedValue> {
            // Works like getDatapointsByTimestamp with no subtitle filter, and reads the point
            // through dataByTimestamp instead of scanning dataPoints.
            val mapKey: TimestampKey = TimestampKey(dataIndex, timestamp)
            val retList = ArrayList<TimedValue>()
            if (mg.data.containsKey(mapKey)) {
                val points = mg.data[mapKey]!!
                Logger2.debug(mg.logTag, "getAllDatapointsByTimestampOptimized labels size" + mg.labels.size)
                for (li in mg.labels) {
                    // Always empty, so no label is skipped and every label gets an entry.
                    val objectKey = ""
                    if (objectKey.length > 0) {
                        if (objectKey != li.subtitle) {
                            continue
                        }
                    }
                    if (li.header) {
                        // Cannot fill
                        retList.add(TimedValue(0L))
                    } else {
                        val newList: MutableList<ParameterConfig> = mutableListOf()
                        for (l in points) {
                            if (l.key == li.subtitle) {
                                newList.add(l)
                            }
                        }
                        if (newList.isEmpty()) {
                            retList.add(TimedValue(mapKey.timestamp))
                        } else {
                            // Take the last matching parameter
                            val param = newList[newList.size - 1]

                            // A copy with no entry at this timestamp yields an empty list, which
                            // the check below rejects with an exception.
                            val tmp = param.dataByTimestamp[mapKey.timestamp]
                                ?: ArrayList()
                            if (tmp.isEmpty() || tmp.size > 1) {
                                throw RuntimeException(String.format("getAllDatapointsByTimestampOptimized: invalid tmp(%d) data", tmp.size))
                            }
                            val dp = tmp[0]

                            retList.add(TimedValue(mapKey.timestamp, dp.alarmTimestamp, dp.value, dp.isAlarm, dp.isVerified, dp.note))
                        }
                    }
                }
            }
            return retList
        }
    }
}
