/*
 * Binds each LabeledDataPoint to a dashboard row showing the parameter name, the value with its
 * unit, the time and two icons. The highlighted flag picks one of two text colours for ordinary
 * values. Alarm values always use the alarm colour and show the start icon, and critical values
 * show the end icon.
 */
package adapter

import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.diary.model.LabeledDataPoint
import com.dorsaza.app.digistatmobile.R
import formatting.AttachmentTypeMapper
import recycler.BaseRecyclerAdapter

class EventAdapter(data: ArrayList<LabeledDataPoint>): BaseRecyclerAdapter() {
    val tag = EventAdapter::class.java.simpleName
    val items = data
    /**
     * Read on every bind, so a change only affects rows bound after it.
     */
    var highlighted = false

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = SavedStateHelpers.inflateViewChecked(parent, "parent", R.layout.item_dashboard_value, parent, false)
        return ValueViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val valueViewHolder = holder as ValueViewHolder
        // If the name view has no context, binding stops and the holder keeps its previous
        // content.
        val context = valueViewHolder.nameText.context ?: return
        val color = if (highlighted) R.color.textOnDarkLarge else R.color.textOnDark
        val item = items[position]
        val message = String.format("onBindViewHolder: #%d, %s", position, item)
        Logger2.verbose(tag, message)
        valueViewHolder.nameText.text = item.parameterName
        // The value and the unit are joined by one space, so "72" and "bpm" give "72 bpm".
        val text = String.format("%s %s", item.value, item.unitName)
        valueViewHolder.valueText.text = text
        // The timestamp is divided by 1000 before it is formatted.
        valueViewHolder.timeText.text = AttachmentTypeMapper.formatTimestamp(context, item.timestamp / 1000, true)
        // Both branches set the icon's visibility and the text colour, because a recycled holder
        // may still carry the previous row's state.
        if (item.isAlarm) {
            valueViewHolder.startIcon.visibility = View.VISIBLE
            valueViewHolder.valueText.setTextColor(ResourcesCompat.getColor(context.resources, R.color.alarm, null))
        } else {
            valueViewHolder.startIcon.visibility = View.GONE
            valueViewHolder.valueText.setTextColor(ResourcesCompat.getColor(context.resources, color, null))
        }
        if (item.isCritical) {
            valueViewHolder.endIcon.visibility = View.VISIBLE
        } else {
            valueViewHolder.endIcon.visibility = View.GONE
        }
    }
}
