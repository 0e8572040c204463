/*
 * Renders each TimestampKey in rows as one list row, holding a vertical stack of cell views for
 * the datapoints that VelraRel returns for that key's timestamp and index. onCreateViewHolder
 * always builds a GridRowViewHolder. onBindViewHolder clears that holder's container and inflates
 * one grid_row view per datapoint, choosing among empty, valued and blank cell styles. gridData
 * must be assigned before the first bind. Only valued cells get a ClickHandler, which receives the
 * adapter, the value view, the position and the datapoint.
 */
package adapter

import com.dorsaza.app.digistatmobile.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.chart.DispatchListener
import app.velrarel.VelraRel
import app.velrarel.TimestampKey
import recycler.BaseRecyclerAdapter

class GridAdapter : BaseRecyclerAdapter() {
    val tag = GridAdapter::class.java.simpleName

    val rows = ArrayList<TimestampKey>()
    var listener: DispatchListener? = null

    /** Row and timestamp index of the cell clicked last, -1 before any click. */
    var lastClickedRowIndex = -1
    var lastClickedTimestampIndex = -1

    /**
     * Accessing this before it is assigned throws UninitializedPropertyAccessException, so it must
     * be set before any row is bound.
     */
    lateinit var gridData: VelraRel

    var selectedPosition = -1
    var selectedIndex = -1


    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * There is a single view type, so onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast throws if the holder is not an AbstractHeaderViewHolder, and only a
        // GridRowViewHolder gets any cells drawn.
        val labelHolder = holder as AbstractHeaderViewHolder
        val mapKey = rows[position]
        val items = VelraRel.getDatapointsByTimestampOptimized(gridData, mapKey.timestamp, mapKey.index)

        Logger2.verbose(tag, String.format("onBindViewHolder::position: #%d mapKey=%s, items(%d)=%s", position, mapKey, items.size, items))

        if (labelHolder is GridRowViewHolder) {
            val container = labelHolder.container
            val inflater = LayoutInflater.from(container.context)
            // Recycled holders still hold the cells from their previous bind, so the container is
            // emptied before new cells are added.
            container.removeAllViews()

            var lineIndex = 0
            for ((columnIndex, dataPoint) in items.withIndex()) {
                // lineIndex counts the cells since the last empty one, and a cell is shaded when
                // the count is even before it is incremented. For value, value, empty, value, the
                // counts are 0, 1, 2 and 0, so the first and last cells are shaded and the empty
                // one is hidden.
                val hasEven = lineIndex % 2 == 0
                val hasValue = dataPoint.value.length > 0
                // With no parent passed, the root layout parameters of grid_row are not applied
                // before addView.
                val rowView = inflater.inflate(R.layout.grid_row, null)

                val rowContainer = rowView.findViewById<View>(R.id.container)
                val container0_5 = rowView.findViewById<View>(R.id.container_0_5)
                val dataValue = rowView.findViewById<TextView>(R.id.data_value)
                val isEmptyView = rowView.findViewById<View>(R.id.data_isEmpty)
                val isAlarmView = rowView.findViewById<View>(R.id.data_alarm)
                val isVerifiedView = rowView.findViewById<View>(R.id.data_verified)
                val isNoteView = rowView.findViewById<View>(R.id.data_note)
                if (hasEven) {
                    container0_5.setBackgroundColor(container.context.resources.getColor(R.color.grid_item_background))
                }
                val divider = rowView.findViewById<View>(R.id.data_divider)
                container0_5.setOnClickListener(null)
                rowContainer.visibility = View.GONE
                // A cell counts as empty only when its timestamp is 0 and its value is blank. Such
                // a cell shows the empty marker and hides the value area and divider.
                if (dataPoint.timestamp == 0L && !hasValue) {
                    isEmptyView.visibility = View.VISIBLE
                    container0_5.visibility = View.GONE
                    dataValue.text = ""
                    dataValue.background = null

                    divider.visibility = View.GONE
                    // an empty cell restarts the alternating background
                    lineIndex = 0
                } else if (hasValue) {
                    lineIndex++
                    isEmptyView.visibility = View.GONE
                    container0_5.visibility = View.VISIBLE
                    dataValue.text = String.format("%s", dataPoint.value)
                    // The tag joins the cell's column with the key index; for example, column 3 of
                    // key index 7 gives "3_7".
                    dataValue.tag = String.format("%d_%d", columnIndex, mapKey.index)
                    isAlarmView.visibility = if (dataPoint.isAlarm) View.VISIBLE else View.GONE
                    isNoteView.visibility = if (dataPoint.note.isNotEmpty()) View.VISIBLE else View.GONE
                    if (dataPoint.isVerified) {
                        dataValue.setBackgroundResource(R.drawable.data_verified)
                    } else {
                        dataValue.background = null
                    }
                    divider.visibility = View.VISIBLE
                    // Only cells that carry a value become clickable.
                    container0_5.setOnClickListener(ClickHandler(this, dataValue, position, dataPoint, 2))
                } else {
                    lineIndex++

                    isEmptyView.visibility = View.GONE
                    container0_5.visibility = View.VISIBLE
                    dataValue.text = ""
                    dataValue.background = null
                    divider.visibility = View.VISIBLE
                }
                // On the adapter's last row, every cell hides its divider.
                if (position == rows.size - 1) {
                    divider.visibility = View.GONE
                }
                container.addView(rowView)
            }
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(group.context)
        val itemView = inflater.inflate(R.layout.grid_item, group, false)
        return GridRowViewHolder(itemView)
    }
}
