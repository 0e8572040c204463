/*
 * Builds one grid row per TimestampKey in items, with one specimen cell per GridLabelInfo in
 * gridData.body. Binding takes two passes. The first matches the groups stored under the key in
 * gridData.headers against each label key, giving one SpecimenTimestamp per label. The second
 * regroups each label's source points at the timestamp by reversed position and shows the one
 * under mapKey. gridData must be set before the first bind, with headers a TreeMap, body a
 * GridLabelInfo list and logTag a String, or the casts throw. Cells with a spec id and a non-zero
 * sequence pass clicks to a ClickHandler.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.chart.DispatchListener
import app.diary.model.SpecimenDataGroup
import app.diary.model.SpecimenTimestamp
import app.velrarel.GridLabelInfo
import app.velrarel.OnlineChartRequest
import app.velrarel.TimestampKey
import com.dorsaza.app.digistatmobile.R
import kotlin.jvm.internal.Ref
import recycler.BaseRecyclerAdapter
import java.util.TreeMap

class TimestampGridAdapter : BaseRecyclerAdapter() {

    val tag = TimestampGridAdapter::class.java.simpleName

    val items = ArrayList<Any>()
    lateinit var gridData: OnlineChartRequest
    var selectedPosition = -1
    var selectedColumn = -1
    var listener: DispatchListener? = null

    /** Row and timestamp index of the cell clicked last, -1 before any click. */
    var lastClickedRowIndex = -1
    var lastClickedTimestampIndex = -1

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.grid_row_cell_container, parent, false)
        return TimestampRowViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = holder as AbstractLegendViewHolder
        val mapKey = items[position] as TimestampKey

        // one point per label for this timestamp
        val innerData = ArrayList<SpecimenTimestamp>()
        @Suppress("UNCHECKED_CAST")
        val groups = (gridData.headers as TreeMap<TimestampKey, ArrayList<SpecimenDataGroup>>)[mapKey]
        @Suppress("UNCHECKED_CAST")
        val labels = gridData.body as ArrayList<GridLabelInfo>
        val timestamp = mapKey.timestamp
        // Throws ClassCastException if logTag is not a String.
        val gridTag = gridData.logTag as String
        // With no groups for the key, only a warning is logged and innerData stays empty, so the
        // row is cleared and gets no cells.
        if (groups == null) {
            Logger2.warn(
                    gridTag, String.format(
                    "getAllDatapointsByTimestamp: WARN: no points found for mapKey=%s, labelFilter=%s",
                    mapKey, gridData.labelFilter
            )
            )
        } else {
            Logger2.verbose(
                    gridTag, String.format(
                    "getAllDatapointsByTimestamp: objKey=%s, mapKey=%s, , points.size=%d, labels.size=%d, _map.size=%d",
                    "", mapKey, groups.size, labels.size, (gridData.headers as TreeMap<*, *>).size
            )
            )
            // Each label yields exactly one entry, keeping innerData the same length as labels so
            // that labels[innerIndex] below stays in range.
            for (label in labels) {
                val matches = ArrayList<SpecimenDataGroup>()
                for (group in groups) {
                    if (group.id == label.key) {
                        matches.add(group)
                    }
                }
                // Two groups with the same id as one label throw, which ends the bind.
                if (matches.size > 1) {
                    throw RuntimeException(
                            String.format(
                                    "getAllDatapointsByTimestamp: results not expected to be greater than 1 (found: %d)",
                                    matches.size
                            )
                    )
                }
                if (matches.isNotEmpty()) {
                    // The !! throws if the matching group holds no points at this timestamp;
                    // otherwise its first point is copied with mapKey's timestamp.
                    val point = matches.last().itemsByKey[timestamp]!![0]
                    innerData.add(
                            SpecimenTimestamp(mapKey.timestamp, point.specId, point.sequence, point.germ, point.definitive)
                    )
                } else {
                    // A label without a group still gets a placeholder carrying only the
                    // timestamp.
                    innerData.add(SpecimenTimestamp(timestamp))
                }
            }
        }

        val msg = String.format(
                "onBindViewHolder::position: #%d mapKey=%s, items(%d)=%s",
                position, mapKey, innerData.size, innerData
        )
        Logger2.verbose(tag, msg)

        if (model is TimestampRowViewHolder) {
            val parent = model.rowLayout

            val context = parent.context
            val inflater = LayoutInflater.from(context)

            parent.removeAllViews()

            var innerIndex = 0
            for (innerPoint in innerData) {
                // The holder itself, not the point, is later handed to ClickHandler; its element
                // is replaced below before that happens.
                val dataPoint = Ref.ObjectRef<SpecimenTimestamp>()
                dataPoint.element = innerPoint

                // This is the label at the same position as the cell; matching by key below also
                // picks up any other label sharing that key.
                var objKey = labels[innerIndex].key

                // group the points of this label by row index, taken in reverse list order
                val dataMap = TreeMap<TimestampKey, ArrayList<SpecimenTimestamp>>()
                for (label in labels) {
                    if (label.key == objKey) {
                        // A label with no point at this timestamp adds nothing.
                        val points = label.source!!.itemsByKey[timestamp] ?: continue
                        // The last point goes to row index 0: points [a, b, c] give key (0, ts) to
                        // c, (1, ts) to b and (2, ts) to a. A second label with the same key
                        // appends to the same buckets.
                        var reverseIndex = points.size - 1
                        for (index in 0 until points.size) {
                            val key = TimestampKey(index, timestamp)
                            if (!dataMap.containsKey(key)) {
                                dataMap[key] = ArrayList()
                            }
                            dataMap[key]!!.add(points[reverseIndex])
                            reverseIndex--
                        }
                    }
                }
                Logger2.debug(
                        gridTag, String.format(
                        "getAllDatapointsMapByTimestamp: labelFilter=%s, labels(%d), ts=%d, map(%d)=%s",
                        gridData.labelFilter, labels.size, timestamp, dataMap.size, dataMap
                )
                )

                // The cell shows the first point in the bucket for mapKey's row index; a missing
                // bucket gives a placeholder built from timestamp 0.
                if (!dataMap.isEmpty() && dataMap[mapKey] != null) {
                    dataPoint.element = dataMap[mapKey]!![0]
                    Logger2.info(
                            tag, String.format(
                            "onBindViewHolder::position: #%d rowIndex=%d, data(%d)=%s",
                            position, innerIndex, dataMap.size, dataMap
                    )
                    )
                    Logger2.info(
                            tag, String.format(
                            "onBindViewHolder::position: #%d _dataPoint=%s",
                            position, innerPoint
                    )
                    )
                } else {
                    dataPoint.element = SpecimenTimestamp(0L)
                }

                // Each cell is inflated fresh without a parent, so visibilities not set here keep
                // the layout's own values.
                val view = inflater.inflate(R.layout.grid_cell_row_specimen, null)

                val layoutCheckin = view.findViewById<View>(R.id.layoutCell)
                val textCheckin = view.findViewById<TextView>(R.id.tvCell)
                val imageFallback = view.findViewById<ImageView>(R.id.imageFallback)
                val imageValue = view.findViewById<ImageView>(R.id.imageValue)
                val imageExclamation = view.findViewById<View>(R.id.imgErr)
                val viewSeparatorCell = view.findViewById<View>(R.id.vSeparatorCell)

                layoutCheckin.setOnClickListener(null)

                imageExclamation.visibility = View.GONE

                // Only a cell with a non-empty spec id and a non-zero sequence shows data and gets
                // a click handler; every other cell stays visible but blank.
                if (dataPoint.element.specId.length > 0 && dataPoint.element.sequence != 0) {
                    layoutCheckin.visibility = View.VISIBLE

                    textCheckin.text = String.format("%s", dataPoint.element.specId)
                    textCheckin.tag = String.format("%d_%d", innerIndex, mapKey.index)
                    // Only one of the two images is made visible; the other keeps the visibility
                    // the layout gives it.
                    if (dataPoint.element.germ) {
                        imageFallback.visibility = View.VISIBLE
                    } else {
                        imageValue.visibility = View.VISIBLE
                    }

                    viewSeparatorCell.visibility = View.VISIBLE

                    // The last argument is 1 here, where PointGridAdapter passes 0.
                    layoutCheckin.setOnClickListener(
                            ClickHandler(this, textCheckin, position, dataPoint, 1)
                    )
                } else {
                    // logic: special no result
                    layoutCheckin.visibility = View.VISIBLE
                    imageFallback.visibility = View.GONE
                    imageValue.visibility = View.GONE

                    textCheckin.text = ""

                    viewSeparatorCell.visibility = View.VISIBLE
                }

                // On the last row the separator of every cell is hidden, overriding both branches
                // above.
                if (position == (items.size - 1)) {
                    //  comment: end of list
                    viewSeparatorCell.visibility = View.GONE
                }

                parent.addView(view)

                innerIndex++
            } // for (innerPoint in innerData)
        } // if (model is TimestampRowViewHolder)
    }

}
