/*
 * Maps a list of schedule entries to RecyclerView rows. getItemViewType sorts each entry into one
 * of four types. onCreateViewHolder inflates a layout per type, wrapping type 0 in EmptyViewHolder
 * and the rest in ItemViewHolder. onBindViewHolder fills only ItemViewHolder rows. Every element
 * of items must be a ScheduleEntry, or the casts throw.
 */
package app.form.ui

import recycler.BaseRecyclerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.access.BarcodeCallbackHandler
import app.archive.Logger2
import app.collections.ViewUtils
import app.model4.ScheduleEntry
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity

class VitalsAdapter2 (val items: ArrayList<Any>, val activity: VTActivity) : BaseRecyclerAdapter() {
    val tag = VitalsAdapter2::class.java.simpleName
    /**
     * Starts null; nothing in this class reads it.
     */
    var itemListener: BarcodeCallbackHandler? = null

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Disabled entries split on history before the expired check. A disabled, expired entry with
     * history is type 3, not 2. An enabled, expired entry is type 2, and any other enabled entry
     * is type 1.
     */
    override fun getItemViewType(position: Int): Int {
        val entry = items[position] as ScheduleEntry
        return when {
            !entry.isEnabled && entry.hasHistory() -> 3
            !entry.isEnabled && !entry.hasHistory() -> 0
            entry.isExpired ->2
            else ->1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = R.layout.vitals_entry_item
        // This default vitals_entry_item view is kept only for type 0; types 1, 2 and 3 replace it
        // below.
        var view= LayoutInflater.from(parent.context).inflate(layout, parent, false)
        when {
            viewType == 1 -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.vitals_item_active, parent, false)
            }
            viewType == 2 -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.vitals_item_expired, parent, false)
            }
            viewType == 3 -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.vitals_entry_item, parent, false)
            }
        }
        return when (viewType) {
            0 -> {
                // In type 0 rows, the schedule value container is hidden before the view is
                // wrapped.
                val vitalsEmptyView =view.findViewById<View>(R.id.vitals_schedule_entry_value_child_container)
                vitalsEmptyView.visibility =View.GONE
                EmptyViewHolder(view)
            }
            else -> {
                ItemViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context: Context = activity
        // Every holder is cast to ItemPlaceholderViewHolder, but only ItemViewHolder rows get any
        // text or listeners below.
        val viewHolder = holder as ItemPlaceholderViewHolder
        val entry = items[position] as ScheduleEntry
        val msg = java.lang.String.format("onBindViewHolder: #%d %s", position, entry)
        Logger2.verbose(tag, msg)

        if (viewHolder is ItemViewHolder) {

            viewHolder.labelText.text = entry.label ?: ""
            viewHolder.valueText.text = entry.getNextScheduleInfo(context.applicationContext)
            // The row gets an ActionClickListener with 0 and the divider gets one with 1, each
            // holding this adapter and the entry.
            viewHolder.rowView.setOnClickListener(ActionClickListener(this, entry, 0))
            viewHolder.dividerView.setOnClickListener(ActionClickListener(this, entry, 1))

            // visibility depends on the entry's enabled, expired and history state
            if (entry.isEnabled) {
                viewHolder.rowView.visibility = View.VISIBLE
                viewHolder.iconView.visibility = View.VISIBLE
                viewHolder.dividerView.visibility = View.VISIBLE

                // For an expired entry, having history shows iconView and hides secondIconView,
                // and no history does the reverse. A non-expired enabled entry leaves
                // secondIconView as a recycled view last had it.
                if (entry.isExpired) {
                    if (entry.hasHistory()) {
                        viewHolder.iconView.visibility = View.VISIBLE
                        viewHolder.secondIconView?.visibility = View.GONE
                    } else {
                        viewHolder.iconView.visibility = View.GONE
                        viewHolder.secondIconView?.visibility = View.VISIBLE
                    }
                }
            } else {
                // Only type 3 rows get here. They pass the disabled string and the next schedule
                // info as two args under "%s. %s" to ViewUtils.setFormattedText for valueText,
                // which was set to the schedule info alone above.
                if (entry.hasHistory()) {
                    val args = arrayOf<Any>(
                        context.applicationContext.getString(R.string.vitals_entry_disabled),
                        entry.getNextScheduleInfo(context.applicationContext)
                    )
                    ViewUtils.setFormattedText(args, 2, "%s. %s", viewHolder.valueText)
                }
            }
        }

    }

}
