package app.velrarel

import android.view.View
import android.widget.TextView
import app.archive.Logger2
import app.cynelio.domain.OrderDetailFragment
import app.collections.KindComparator
import app.commands.EditCommand
import app.diary.model.MicroDataPoint
import app.diary.model.MicroFilterSettings
import app.diary.model.PatientMicroData
import app.dialog.ResultCallback
import app.edit.EditResult
import app.edit.EditableProperty
import app.policy.ConfirmationPolicy
import app.properties.PropertyRenderer
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.exception.UMSError
import java.util.TreeMap

/**
 * Holder whose slots are used differently depending on [kind]:
 * 0 builds the micro data map and its labels (tag, settings, map, labels, items, filter),
 * 1 handles the result of a property edit (renderer, loading view, value view, property, activity, title view),
 * 2 describes an HTTP request (method, url, headers, body, tags),
 * 3 describes a specimen (id, specimen id, text, code, collection date, index).
 */
class OnlineChartRequest : ResultCallback {
    /**
     * Each slot holds a different type per kind, so every cast below is only valid for the kind
     * that filled it.
     */
    @JvmField val kind: Int
    @JvmField var tagOrMethod: Any? = null
    @JvmField var settingsOrUrl: Any? = null
    @JvmField var mapOrHeaders: Any? = null
    @JvmField var labelsOrBody: Any? = null
    @JvmField var itemsOrTags: Any? = null
    @JvmField var filterOrIndex: Any? = null

    /**
     * Kind 2 copies the request parts out of the builder; a missing url throws
     * IllegalStateException before any slot is set.
     */
    constructor(builder: A4.a_2) {
        kind = 2
        val url = builder.h as f8.o_2? ?: throw IllegalStateException("url == null")
        settingsOrUrl = url
        tagOrMethod = builder.g as String?
        mapOrHeaders = (builder.i as s4.h_2).e()
        labelsOrBody = builder.j as f8.y_2?
        itemsOrTags = builder.f as g8.a_2?
    }

    /**
     * Kind 3 leaves every slot null and relies on the fields being set afterwards; any other kind
     * gets the empty map-building state.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> {}
            else -> {
                val settings = MicroFilterSettings()
                tagOrMethod = OnlineChartRequest::class.java.simpleName
                settingsOrUrl = MicroFilterSettings()
                mapOrHeaders = TreeMap<SlotKey, ArrayList<PatientMicroData>>()
                labelsOrBody = ArrayList<Any?>()
                itemsOrTags = ArrayList<PatientMicroData>()
                filterOrIndex = LabelFilter()
                settingsOrUrl = settings
            }
        }
    }

    /**
     * Kind 1 keeps the views it updates once the edit dialog reports back.
     */
    constructor(renderer: PropertyRenderer, loadingView: View, valueView: View, property: EditableProperty, activity: BMActivity, titleView: TextView) {
        kind = 1
        tagOrMethod = renderer
        settingsOrUrl = loadingView
        mapOrHeaders = valueView
        labelsOrBody = property
        itemsOrTags = activity
        filterOrIndex = titleView
    }

    /**
     * With a host, the result goes to the service and no view here is touched. If nothing was
     * edited, or there is no activity or connector, it returns with no further effect.
     */
    override fun onSuccess(data: Any) {
        val result = data as EditResult
        val edited = result.isEdited()
        val renderer = tagOrMethod as PropertyRenderer
        val host = renderer.host
        if (host != null) {
            // Inside the detail screen the edit is sent to the service right away
            if (edited) {
                val fragment = host.fragment as OrderDetailFragment
                fragment.loadingView?.visibility = View.VISIBLE
                fragment.mainActionView.visibility = View.GONE
                val activity = fragment.bmActivity
                if (activity != null) {
                    val connector = activity.serviceConnector
                    if (connector != null) {
                        val property = fragment.currentProperty()
                        val selection = fragment.currentSelection()
                        (connector.binding.service as DGMService).sendCommand(EditCommand(property, selection).build())
                        return
                    }
                }
            }
            return
        }
        (settingsOrUrl as View).visibility = View.GONE
        PropertyRenderer.renderResult(mapOrHeaders as View, result)
        val sections = renderer.visibleSections
        // Section 4 is the warning section. It is shown only for an edited value whose property
        // asks for confirmation under a policy other than ALWAYS.
        if (edited && (labelsOrBody as EditableProperty).let { it.requiresConfirmation && it.definition.confirmationPolicy() != ConfirmationPolicy.ALWAYS }) {
            sections.add(4)
            renderer.warningView?.visibility = View.VISIBLE
            val warning = renderer.warningView
            if (warning != null) {
                val view = warning.findViewById<TextView>(2131297948)
                if (view != null) {
                    view.text = (itemsOrTags as BMActivity).getString(2131951748)
                }
            }
        } else {
            // The section is removed and refreshed only if the warning was showing, so an
            // unchanged value causes no refresh.
            val warning = renderer.warningView
            if (warning != null && warning.visibility == View.VISIBLE) {
                sections.remove(4)
                renderer.refreshSection(4)
                renderer.warningView?.visibility = View.GONE
            }
        }
        (filterOrIndex as TextView).text = result.text()
    }

    override fun onFailure(reason: UMSError) {
        androidx.savedstate.a_2.o("renderEditableProperties::Edit::onFailure: %s", 1, (tagOrMethod as PropertyRenderer).tag, arrayOf<Any?>(reason))
    }

    /**
     * The labels shown for the map are one per distinct item key.
     */
    fun generateLabels(): ArrayList<LabelItem> {
        val list = ArrayList<LabelItem>()
        val byKey = HashMap<Any?, PatientMicroData>()
        for (entry in (mapOrHeaders as TreeMap<SlotKey, ArrayList<PatientMicroData>>).entries) {
            for (item in entry.value) {
                // The first item for a key, in map order, wins; later duplicates are ignored.
                if (!byKey.containsKey(item.key())) {
                    byKey[item.key()] = item
                }
            }
        }
        val values = byKey.values
        val sorted = ArrayList(values.toList())
        if (sorted.size > 1) {
            sorted.sortWith(KindComparator(22))
        }
        val message = String.format("getParametersList: ret(%d)=%s", sorted.size, sorted)
        val tag = tagOrMethod as String
        Logger2.debug(tag, message)
        val groups = HashMap<String, ArrayList<LabelItem>>()
        for (item in sorted) {
            val label = LabelItem(item)
            val group = label.groupName
            if (!groups.containsKey(group)) {
                val labels = ArrayList<LabelItem>()
                labels.add(label)
                groups[group] = labels
                continue
            }
            groups[group]!!.add(label)
        }
        // Group iteration follows HashMap order, which is unspecified, so the final sort below is
        // what fixes the output order.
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
        androidx.savedstate.a_2.j("generateLabels: ret(%d)=%s", 2, tag, arrayOf<Any?>(list.size, list))
        return list
    }

    /**
     * This rebuilds the map from scratch from the item list and the current filter. Each item is
     * placed in one row per slot at every timestamp it has points for.
     */
    fun generateMap() {
        val map = mapOrHeaders as TreeMap<SlotKey, ArrayList<PatientMicroData>>
        map.clear()
        val items = itemsOrTags as ArrayList<PatientMicroData>
        val message = String.format("generateMap: olPatientMicroDataList size: %d", items.size)
        val tag = tagOrMethod as String
        Logger2.debug(tag, message)
        val filtered = ArrayList<PatientMicroData>()
        for (item in items) {
            var copy = item.duplicate(true)
            val points = ArrayList<MicroDataPoint>()
            val filter = filterOrIndex as LabelFilter
            val keep: Boolean
            // With no filter text and no strict flag, every item is kept as it is.
            if (filter.text.length == 0 && !filter.strict) {
                copy = item.duplicate(false)
                keep = true
            } else {
                if (filter.text.length == 0) {
                    points.addAll(item.matchingPoints("", filter.strict, false))
                } else if (!N7.p_2.r0(item.name, filter.text, true) && !N7.p_2.r0(item.description, filter.text, true)) {
                    // The item itself does not match: only its matching points count, if enabled
                    if ((settingsOrUrl as MicroFilterSettings).filterDataPoints) {
                        points.addAll(item.matchingPoints(filter.text, filter.strict, true))
                    } else {
                        points.clear()
                    }
                } else if ((settingsOrUrl as MicroFilterSettings).filterDataPoints) {
                    points.addAll(item.matchingPoints(filter.text, filter.strict, false))
                } else {
                    points.addAll(item.matchingPoints("", filter.strict, false))
                }
                // A filtered item survives only if at least one point matched.
                keep = !points.isEmpty()
                for (point in points) {
                    copy.addPoint(point)
                }
            }
            if (keep) {
                filtered.add(copy)
            }
        }
        if (filtered.isEmpty()) {
            androidx.savedstate.a_2.m("generateMap: WARN: olPatientMicroDataList is empty! (labelFilter=%s)", 1, tag, arrayOf<Any?>(filterOrIndex as LabelFilter))
        }
        Logger2.verbose("i", String.format("calcolateTimestampOccurrencyOptimized: olPatientMicroDataList size: %d", filtered.size))
        // Highest number of points per timestamp over all items
        val maxCount = HashMap<Long, Int>()
        for (item in filtered) {
            val counts = item.countByTime
            counts.clear()
            if (item.points.size > 0) {
                val byTime = item.pointsByTime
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
            if (item.points.size > 0) {
                androidx.savedstate.a_2.o("generateMap: olPatientMicroData=%s", 1, tag, arrayOf<Any?>(item))
                for (time in item.countByTime.keys) {
                    val points = item.pointsAt(time)
                    // Rows without points of this item at this timestamp
                    val lastEmptyRow = maxCount[time]!! - points.size - 1
                    if (lastEmptyRow >= 0) {
                        var row = 0
                        while (true) {
                            val key = SlotKey(row, time)
                            if (!map.containsKey(key)) {
                                map[key] = ArrayList()
                            }
                            androidx.savedstate.a_2.o("_addToMainMap: map.size=%d, key=%s, value(%d)=%s", 4, tag, arrayOf<Any?>(map.size, key, items.size, items))
                            map[key]!!.add(item)
                            if (row == lastEmptyRow) {
                                break
                            }
                            row++
                        }
                    }
                    // Rows filled with this item's points, keyed by each point's timestamp
                    var row = maxCount[time]!! - points.size
                    val lastRow = maxCount[time]!! - 1
                    if (row <= lastRow) {
                        var pointIndex = 0
                        while (true) {
                            val timestamp = points[pointIndex].timestamp
                            val key = SlotKey(row, timestamp)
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
     * This maps the kind-2 slots back into a builder, the reverse of the builder constructor.
     */
    fun newBuilder(): A4.a_2 {
        val builder = A4.a_2()
        builder.h = settingsOrUrl as f8.o_2?
        builder.g = tagOrMethod as String?
        builder.j = labelsOrBody as f8.y_2?
        builder.f = itemsOrTags as g8.a_2?
        builder.i = (mapOrHeaders as f8.m_2).i()
        return builder
    }

    override fun toString(): String {
        return when (kind) {
            2 -> buildString(32) {
                append("Request{method=")
                append(tagOrMethod as String?)
                append(", url=")
                append(settingsOrUrl as f8.o_2?)
                val headers = mapOrHeaders as f8.m_2
                if (headers.size != 0) {
                    append(", headers=[")
                    // Header values are printed masked when g8.d_2.k returns true for the header
                    // name.
                    headers.forEachIndexed { index, (name, value) ->
                        if (index > 0) {
                            append(", ")
                        }
                        append(name)
                        append(':')
                        append(if (g8.d_2.k(name)) "██" else value)
                    }
                    append(']')
                }
                val tags = itemsOrTags as g8.a_2?
                if (tags != g8.a_2.a) {
                    append(", tags=")
                    append(tags)
                }
                append('}')
            }
            // Null fields are printed as the text "null".
            3 -> {
                val id = tagOrMethod as String?
                val text = mapOrHeaders as String?
                val specimenId = settingsOrUrl as String?
                val code = labelsOrBody as String?
                val collectionDate = itemsOrTags as String?
                val index = filterOrIndex as Int?
                String.format("{id: %s, text: %s, specimenId: %s, text: %s, code: %s, collectionDateUTC: %s, index: %s}",
                    id ?: "null", text ?: "null", specimenId ?: "null", text ?: "null", code ?: "null", collectionDate ?: "null", index ?: "null")
            }
            else -> super.toString()
        }
    }

    companion object {
        const val DEFAULT_KIND = 0
    }
}
