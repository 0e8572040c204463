/*
 * Fills one grid row per TimestampKey in items. Each row gets a cell for every TimedValue that
 * VelraRel.getDatapointsByTimestampOptimized returns from gridData for that key's timestamp and
 * index. gridData must be assigned, and items filled with TimestampKey objects, before the first
 * bind; otherwise the lateinit read or the cast throws. Each cell shows the value with alarm,
 * verified and note markers. Cells with a value pass clicks to a ClickHandler built with this
 * adapter. Every position uses one view type and a ContainerViewHolder.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.chart.DispatchListener
import app.diary.model.TimedValue
import app.velrarel.VelraRel
import app.velrarel.TimestampKey
import com.dorsaza.app.digistatmobile.R
import recycler.BaseRecyclerAdapter

class PointGridAdapter : BaseRecyclerAdapter() {

    val tag = PointGridAdapter::class.java.simpleName

    val items = ArrayList<Any>()
    lateinit var gridData: VelraRel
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
        return ContainerViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = holder as AbstractSummaryViewHolder
        val mapKey = items[position] as TimestampKey

        val innerData = VelraRel.getDatapointsByTimestampOptimized(gridData, mapKey.timestamp, mapKey.index)

        val msg = String.format(
                "onBindViewHolder::position: #%d mapKey=%s, items(%d)=%s",
                position, mapKey, innerData.size, innerData
        )
        Logger2.verbose(tag, msg)

        if (model is ContainerViewHolder) {
            val parent = model.container

            // The !! throws NullPointerException if the holder's container is null.
            val context = parent!!.context
            val inflater = LayoutInflater.from(context)

            // The holder may be recycled, so cells from its previous row are removed before this
            // row's cells are added.
            parent.removeAllViews()

            var innerIndex = 0
            for (innerPoint in innerData) {
                val dataPoint: TimedValue = innerPoint

                // Each cell is inflated fresh without a parent and added to the container at the
                // end of the loop, so no view state carries over from an earlier bind.
                val view = inflater.inflate(R.layout.grid_cell_row, null)

                val layoutCheckin = view.findViewById<View>(R.id.layoutCell)
                val textCheckin = view.findViewById<TextView>(R.id.tvCell)
                val layoutEmpty = view.findViewById<View>(R.id.layoutNoResult)
                val imageExclamation = view.findViewById<View>(R.id.imgErr)
                val imageCheckmark = view.findViewById<View>(R.id.imgVerify)
                val imageNoteFlag = view.findViewById<View>(R.id.imgNoteFlag)
                val viewSeparatorCell = view.findViewById<View>(R.id.vSeparatorCell)

                // The listener is cleared first; only cells with a value get a ClickHandler below.
                layoutCheckin.setOnClickListener(null)

                imageExclamation.visibility = View.GONE

                // An empty value with timestamp 0 shows the no-result layout. An empty value with
                // any other timestamp falls to the last branch: a blank visible cell with a
                // separator and no click handler.
                if ((dataPoint.value.isEmpty() || dataPoint.value.length <= 0) && dataPoint.timestamp == 0L) {
                    // logic: special no result
                    layoutEmpty.visibility = View.VISIBLE
                    layoutCheckin.visibility = View.GONE

                    textCheckin.text = ""

                    viewSeparatorCell.visibility = View.GONE
                } else if (!dataPoint.value.isEmpty() && dataPoint.value.length > 0) {
                    layoutEmpty.visibility = View.GONE
                    layoutCheckin.visibility = View.VISIBLE

                    textCheckin.text = String.format("%s", dataPoint.value)
                    // The tag joins the cell's position within the row and the key's index; for
                    // example, the third cell for a key with index 4 is tagged 2_4.
                    textCheckin.tag = String.format("%d_%d", innerIndex, mapKey.index)

                    if (dataPoint.isAlarm) {
                        imageExclamation.visibility = View.VISIBLE
                        // The alarm color needs no reset in the other branch, because the text
                        // view was just inflated.
                        textCheckin.setTextColor(ContextCompat.getColor(textCheckin.getContext(), R.color.color_cancel))
                    } else {
                        imageExclamation.visibility = View.GONE
                    }

                    imageCheckmark.visibility = if (dataPoint.isVerified) View.VISIBLE else View.GONE
                    imageNoteFlag.visibility = if (dataPoint.note.isNotEmpty() && dataPoint.note.length > 0) View.VISIBLE else View.GONE
                    viewSeparatorCell.visibility = View.VISIBLE

                    // ClickHandler receives the adapter, the text view, the row position, the
                    // point and 0; TimestampGridAdapter passes 1 in that place.
                    layoutCheckin.setOnClickListener(ClickHandler(this, textCheckin, position, dataPoint, 0))
                } else {
                    layoutEmpty.visibility = View.GONE
                    layoutCheckin.visibility = View.VISIBLE

                    textCheckin.text = ""

                    viewSeparatorCell.visibility = View.VISIBLE
                }

                // On the last row every cell's separator is hidden, whichever branch set it above.
                if (position == (items.size - 1)) {
                    //  comment: end of list
                    viewSeparatorCell.visibility = View.GONE
                }

                parent.addView(view)

                innerIndex++
            } // for (innerPoint in innerData)
        } // if (model is ContainerViewHolder)
    }

}
