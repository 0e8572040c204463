/*
 * Builds a grid column from two lists that share positions: gridLabels sets the row count and
 * marks header rows, and dataPoints supplies each row's value. Header rows show the label and get
 * a ClickListener with mode 0. Data rows get mode 1 and show the label, the hint, an optional unit
 * and the value. The value appears as a flag with the interval footer when the point is in alarm,
 * and as a plain note otherwise.
 */
package adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.chart.DispatchListener
import app.diary.model.TimedValue
import app.velrarel.LabelItem
import com.dorsaza.app.digistatmobile.R
import recycler.BaseRecyclerAdapter

class GridAdapter2: BaseRecyclerAdapter() {
    val tag = GridAdapter2::class.java.simpleName
    val gridLabels = ArrayList<LabelItem>()
    /**
     * Read at the same positions as gridLabels.
     */
    val dataPoints = ArrayList<TimedValue>()
    var lastTimestamp = 0L
    var lastIndex = 0
    var clickListener: DispatchListener? = null

    override fun getItemCount() = gridLabels.size

    override fun getItemViewType(position: Int): Int {
        // Type 1 inflates the header layout, and type 0 the data-point layout.
        return if (gridLabels[position].header) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val itemView = SavedStateHelpers.inflateView(parent, R.layout.grid_header_footer, parent, false)
            return GridHeaderViewHolder(itemView)
        }
        val itemView = SavedStateHelpers.inflateView(parent, R.layout.grid_data_point, parent, false)
        return DataPointViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both holder types built here extend AbstractFooterViewHolder, so this cast holds for
        // every holder this adapter creates.
        val genericViewHolder = holder as AbstractFooterViewHolder
        // The log reads dataPoints[position] even for header rows, so dataPoints must have at
        // least as many entries as gridLabels or this line throws.
        val message = String.format(
            "onBindViewHolder::position: #%d gridLabel(%d)=%s, dataPoints(%d)=%s",
            position, gridLabels.size, gridLabels[position],
            dataPoints.size, dataPoints[position]
        )
        Logger2.verbose(tag, message)
        if (genericViewHolder is GridHeaderViewHolder) {
            val headerViewHolder = genericViewHolder
            val listener = ClickListener(this, position, 0)
            val headerLayout = headerViewHolder.rowView
            headerLayout.setOnClickListener(listener)
            val label = gridLabels[position].label
            headerViewHolder.titleText.text = label
        } else if (genericViewHolder is DataPointViewHolder) {
            val viewHolder = genericViewHolder
            val listener = ClickListener(this, position, 1)
            viewHolder.rowView.setOnClickListener(listener)
            val label = gridLabels[position].label
            viewHolder.labelText.text = label
            // The value text shows the label's hint, not the data point's value.
            val hint = gridLabels[position].hint
            viewHolder.valueText.text = hint
            // The label's value field is used as the unit text; an empty string hides the unit
            // view.
            val unit = gridLabels[position].value
            val unitText = viewHolder.unitText
            if (unit.isEmpty()) {
                unitText.visibility = View.GONE
            } else {
                unitText.visibility = View.VISIBLE
                unitText.text = unit
            }
            val divider = viewHolder.divider
            // Reset to visible first, so a holder recycled from the last row shows its divider
            // again.
            divider.visibility = View.VISIBLE
            val value = dataPoints[position].value
            val isAlarm = dataPoints[position].isAlarm
            val intervalFooter = viewHolder.footer
            val flagText = viewHolder.flagText
            val noteText = viewHolder.noteText
            // An alarm point shows its value in flagText together with the interval footer; any
            // other point shows it in noteText, and the view not used is hidden in either case.
            if (isAlarm) {
                intervalFooter.visibility = View.VISIBLE
                noteText.visibility = View.GONE
                flagText.visibility = View.VISIBLE
                flagText.text = value
            } else {
                intervalFooter.visibility = View.GONE
                flagText.visibility = View.GONE
                noteText.visibility = View.VISIBLE
                noteText.text = value
            }
            // The last row is judged by gridLabels.size, e.g. with 5 labels only position 4 loses
            // its divider.
            if (position == gridLabels.size - 1) {
                divider.visibility = View.GONE
            }
        }
    }
}
