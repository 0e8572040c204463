/*
 * Holds loosely typed slots whose meaning depends on kind. Kind 0 builds a grid of specimen data
 * groups keyed by TimestampKey, plus the row labels for that grid. Kind 1 is the callback of a
 * property edit: it updates the row views or sends the action to the service. Kind 3 only carries
 * specimen fields for toString. For grid use, tags must hold the input groups and labelFilter must
 * be set before generateMap runs, and generateLabels reads the map that generateMap leaves in
 * headers. The methods cast the slots to the types of the kind they serve, so each must be called
 * on an instance of that kind or a ClassCastException follows.
 */
package app.velrarel

import android.view.View
import android.widget.TextView
import app.archive.Logger2
import app.cynelio.domain.OrderDetailFragment
import app.collections.KindComparator
import app.diary.model.RequestFilter
import app.diary.model.SpecimenDataGroup
import app.diary.model.SpecimenTimestamp
import app.dialog.ResultCallback
import app.cynelio.listeners.NoteRenderer
import app.cynelio.listeners2.ValueChangePolicy
import app.message.PerformActionMessage
import app.model.display.CaptionedField
import app.model.display.Order
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.exception.UMSError
import java.util.TreeMap

/**
 * Holder whose slots are used differently depending on [kind]:
 * 0 builds the micro data map and its labels (tag, settings, map, labels, items, filter),
 * 1 handles the result of a property edit (renderer, loading view, value view, property, activity, title view),
 * 3 describes a specimen (id, specimen id, text, code, collection date, index).
 */
class OnlineChartRequest : ResultCallback {
    /**
     * Chooses which slot layout applies; it is fixed at construction.
     */
    @JvmField val kind: Int
    /**
     * Holds the log tag string in grid use and the NoteRenderer in edit use.
     */
    @JvmField var logTag: Any? = null
    /**
     * Holds the RequestFilter whose showFooter steers key matching in grid use, and the loading
     * view in edit use.
     */
    @JvmField var url: Any? = null
    /**
     * Holds the grid map in grid use and the value view in edit use.
     */
    @JvmField var headers: Any? = null
    @JvmField var body: Any? = null
    /**
     * Holds the input SpecimenDataGroup list in grid use and the BMActivity in edit use.
     */
    @JvmField var tags: Any? = null
    /**
     * Holds the GridSearchInfo with search key and complete-only flag in grid use, and the title
     * view in edit use.
     */
    @JvmField var labelFilter: Any? = null

    /**
     * Kind 3 leaves every slot null for the caller to fill. Any other number gets the grid setup.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> {}
            else -> {
                val settings = RequestFilter()
                logTag = OnlineChartRequest::class.java.simpleName
                url = RequestFilter()
                // A TreeMap with no comparator iterates in TimestampKey's natural order, which
                // fixes the order in which generateLabels walks the grid.
                headers = TreeMap<TimestampKey, ArrayList<SpecimenDataGroup>>()
                body = ArrayList<Any?>()
                tags = ArrayList<SpecimenDataGroup>()
                labelFilter = GridSearchInfo()
                url = settings
            }
        }
    }

    /**
     * Always yields kind 1, whatever the caller holds.
     */
    constructor(renderer: NoteRenderer, loadingView: View, valueView: View, property: Order, activity: BMActivity, titleView: TextView) {
        kind = 1
        logTag = renderer
        url = loadingView
        headers = valueView
        body = property
        tags = activity
        labelFilter = titleView
    }

    /**
     * When the renderer has a host, the result is handled inside the detail fragment. An edited
     * value shows the warning layout, hides the main action and sends a PerformActionMessage as
     * XML through the service. An unedited value, or a missing activity or module, returns without
     * touching the row views.
     */
    override fun onSuccess(data: Any) {
        val result = data as CaptionedField
        val edited = result.isChanged
        val renderer = logTag as NoteRenderer
        val host = renderer.host
        if (host != null) {
            // Inside the detail screen the edit is sent to the service right away
            if (edited) {
                val fragment = host.target as OrderDetailFragment
                fragment.warningLayout?.visibility = View.VISIBLE
                fragment.mainActionView.visibility = View.GONE
                val activity = fragment.bmActivity
                if (activity != null) {
                    val connector = activity.bmModule
                    if (connector != null) {
                        val property = fragment.order
                        val selection = fragment.action
                        (connector.serviceHolder!!.holder as DGMService).sendMessageAsync(PerformActionMessage(property, selection, fragment.session).toXml())
                        return
                    }
                }
            }
            return
        }
        (url as View).visibility = View.GONE
        NoteRenderer.updateRowBackground(headers as View, result)
        val sections = renderer.editedNoteIds
        // A changed value on a printable order whose change policy is not ALWAYS registers note 4
        // and shows the change note, with text from the activity's resources. Otherwise a visible
        // note is removed again.
        if (edited && (body as Order).let { it.printable && it.details.getValueChangeAllowed() != ValueChangePolicy.ALWAYS }) {
            sections.add(4)
            renderer.viewChangeNote?.visibility = View.VISIBLE
            val warning = renderer.viewChangeNote
            if (warning != null) {
                val view = warning.findViewById<TextView>(2131297948)
                if (view != null) {
                    view.text = (tags as BMActivity).getString(2131951748)
                }
            }
        } else {
            val warning = renderer.viewChangeNote
            // Only a visible note is removed, so repeated unchanged results leave the note set
            // alone.
            if (warning != null && warning.visibility == View.VISIBLE) {
                sections.remove(4)
                renderer.removeNote(4)
                renderer.viewChangeNote?.visibility = View.GONE
            }
        }
        (labelFilter as TextView).text = result.toDisplayText()
    }

    /**
     * Failures are only logged; no view is changed, not even the loading view.
     */
    override fun onError(reason: UMSError) {
        androidx.savedstate.SavedStateHelpers.logInfo("renderEditableProperties::Edit::onFailure: %s", 1, (logTag as NoteRenderer).TAG, arrayOf<Any?>(reason))
    }

    /**
     * Builds one label per distinct object key in the map, keeping the first group seen for each
     * key. The groups are sorted and wrapped as GridLabelInfo, then bucketed by label key. The
     * buckets are flattened without the empty key and sorted again. Example: groups whose labels
     * have keys "x" and "" yield only the first label.
     */
    fun generateLabels(): ArrayList<GridLabelInfo> {
        val list = ArrayList<GridLabelInfo>()
        val byKey = HashMap<Any?, SpecimenDataGroup>()
        for (entry in (headers as TreeMap<TimestampKey, ArrayList<SpecimenDataGroup>>).entries) {
            for (item in entry.value) {
                // The TreeMap is walked in key order, so the group kept for each object key is the
                // one under the lowest TimestampKey.
                if (!byKey.containsKey(item.getObjKey())) {
                    byKey[item.getObjKey()] = item
                }
            }
        }
        val values = byKey.values
        val sorted = ArrayList(values.toList())
        if (sorted.size > 1) {
            sorted.sortWith(KindComparator(22))
        }
        val message = String.format("getParametersList: ret(%d)=%s", sorted.size, sorted)
        val tag = logTag as String
        Logger2.debug(tag, message)
        val groups = HashMap<String, ArrayList<GridLabelInfo>>()
        for (item in sorted) {
            val label = GridLabelInfo(item)
            val group = label.key
            if (!groups.containsKey(group)) {
                val labels = ArrayList<GridLabelInfo>()
                labels.add(label)
                groups[group] = labels
                continue
            }
            groups[group]!!.add(label)
        }
        // HashMap key order is arbitrary, and the sort below restores a fixed order.
        for (group in groups.keys) {
            // Labels without a group are left out
            if (group.length > 0) {
                for (label in groups[group]!!) {
                    list.add(label)
                }
            }
        }
        if (list.size > 1) {
            list.sortWith(KindComparator(21))
        }
        androidx.savedstate.SavedStateHelpers.logDebug("generateLabels: ret(%d)=%s", 2, tag, arrayOf<Any?>(list.size, list))
        return list
    }

    /**
     * Rebuilds the map from scratch. Each input group is copied and filtered. Then each kept group
     * is added to rows at each of its timestamps, so that a timestamp gets as many rows as the
     * largest number of points any group has there.
     */
    fun generateMap() {
        val map = headers as TreeMap<TimestampKey, ArrayList<SpecimenDataGroup>>
        map.clear()
        val items = tags as ArrayList<SpecimenDataGroup>
        val message = String.format("generateMap: olSpecimenDataGroupList size: %d", items.size)
        val tag = logTag as String
        Logger2.debug(tag, message)
        val filtered = ArrayList<SpecimenDataGroup>()
        for (item in items) {
            var copy = item.copy(true)
            val points = ArrayList<SpecimenTimestamp>()
            val filter = labelFilter as GridSearchInfo
            val keep: Boolean
            // With neither a search key nor the complete-only flag, the group is kept whole.
            // Otherwise the copy from copy(true) gets only the points that pass the filter, and
            // the group is dropped if none do.
            if (filter.getKey().length == 0 && !filter.isShowOnlyComplete) {
                copy = item.copy(false)
                keep = true
            } else {
                // An empty key filters only by the complete-only flag. A key found
                // case-insensitively in text or code takes points filtered by the key when
                // showFooter is set, and unfiltered by key otherwise.
                if (filter.getKey().length == 0) {
                    points.addAll(item.getDataFiltered("", filter.isShowOnlyComplete, false))
                } else if (!item.text.contains(filter.getKey(), true) && !item.code.contains(filter.getKey(), true)) {
                    // The item itself does not match: only its matching points count, if enabled
                    if ((url as RequestFilter).showFooter) {
                        points.addAll(item.getDataFiltered(filter.getKey(), filter.isShowOnlyComplete, true))
                    } else {
                        points.clear()
                    }
                } else if ((url as RequestFilter).showFooter) {
                    points.addAll(item.getDataFiltered(filter.getKey(), filter.isShowOnlyComplete, false))
                } else {
                    points.addAll(item.getDataFiltered("", filter.isShowOnlyComplete, false))
                }
                // Points are added only after keep is decided, so an empty result drops the copy
                // even if it has other data.
                keep = !points.isEmpty()
                for (point in points) {
                    copy.addData(point)
                }
            }
            if (keep) {
                filtered.add(copy)
            }
        }
        if (filtered.isEmpty()) {
            androidx.savedstate.SavedStateHelpers.logWarn("generateMap: WARN: olSpecimenDataGroupList is empty! (labelFilter=%s)", 1, tag, arrayOf<Any?>(labelFilter as GridSearchInfo))
        }
        Logger2.verbose("i", String.format("calcolateTimestampOccurrencyOptimized: olSpecimenDataGroupList size: %d", filtered.size))
        // Highest number of points per timestamp over all items
        val maxCount = HashMap<Long, Int>()
        // Each group's lookup is cleared and refilled with its point count per timestamp, while
        // maxCount keeps the largest count over all groups. Example: group A with 2 points at t
        // and group B with 3 give maxCount[t] = 3.
        for (item in filtered) {
            val counts = item.lookup
            counts.clear()
            if (item.items.size > 0) {
                val byTime = item.itemsByKey
                for (time in byTime.keys) {
                    val size = byTime[time]!!.size
                    counts[time] = size
                    if (maxCount.containsKey(time)) {
                        if (maxCount[time]!! < size) {
                            maxCount[time] = size
                        }
                    } else {
                        maxCount[time] = size
                    }
                }
            }
        }
        for (item in filtered) {
            if (item.items.size > 0) {
                androidx.savedstate.SavedStateHelpers.logInfo("generateMap: olSpecimenDataGroup=%s", 1, tag, arrayOf<Any?>(item))
                for (time in item.lookup.keys) {
                    time as Long
                    val points = item.getDataByKey(time)
                    // Rows without points of this item at this timestamp
                    val lastEmptyRow = maxCount[time]!! - points.size - 1
                    // Example with maxCount[t] = 3 and 2 points in this group: lastEmptyRow is 0,
                    // so the group goes under row 0 at t. With 3 points it is -1, and the loop is
                    // skipped.
                    if (lastEmptyRow >= 0) {
                        var row = 0
                        while (true) {
                            val key = TimestampKey(row, time)
                            if (!map.containsKey(key)) {
                                map[key] = ArrayList()
                            }
                            androidx.savedstate.SavedStateHelpers.logInfo("_addToMainMap: map.size=%d, key=%s, value(%d)=%s", 4, tag, arrayOf<Any?>(map.size, key, items.size, items))
                            map[key]!!.add(item)
                            if (row == lastEmptyRow) {
                                break
                            }
                            row++
                        }
                    }
                    // Rows filled with this item's points, keyed by each point's timestamp
                    var row = maxCount[time]!! - points.size
                    // Continuing the example, rows 1 and 2 get the group, keyed by the timestamps
                    // of points[0] and points[1]. The number of rows equals points.size, so
                    // pointIndex stays in bounds.
                    val lastRow = maxCount[time]!! - 1
                    if (row <= lastRow) {
                        var pointIndex = 0
                        while (true) {
                            val timestamp = points[pointIndex].timestampUtc
                            val key = TimestampKey(row, timestamp)
                            if (!map.containsKey(key)) {
                                map[key] = ArrayList()
                            }
                            Logger2.verbose(tag, String.format("_addToMainMap: map.size=%d, key=%s, value(%d)=%s", map.size, key, items.size, items))
                            map[key]!!.add(item)
                            pointIndex++
                            if (row == lastRow) {
                                break
                            }
                            row++
                        }
                    }
                }
            }
        }
    }

    /**
     * Only kind 3 formats its slots as specimen fields, printing "null" for any slot left empty.
     * Other kinds fall back to the default Object text.
     */
    override fun toString(): String {
        return when (kind) {
            3 -> {
                val id = logTag as String?
                val text = headers as String?
                val specimenId = url as String?
                val code = body as String?
                val collectionDate = tags as String?
                val index = labelFilter as Int?
                String.format("{id: %s, text: %s, specimenId: %s, text: %s, code: %s, collectionDateUTC: %s, index: %s}",
                    id ?: "null", text ?: "null", specimenId ?: "null", text ?: "null", code ?: "null", collectionDate ?: "null", index ?: "null")
            }
            else -> super.toString()
        }
    }

    companion object {
        /**
         * Matches kind 0, the grid layout, which the kind constructor also applies to any value
         * other than 3.
         */
        const val DEFAULT_KIND = 0
    }
}
