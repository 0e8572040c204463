/*
 * Shows MediaType values as a check-box list using the check_box_entry layout. Each box is
 * labelled with the value's name and checked when the value is in selectedItems.
 * onCreateViewHolder always makes an ItemCheckViewHolder, so the single bind branch handles every
 * row this adapter creates. A click goes to a WidgetClickListener holding this adapter, the value
 * and the holder.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.archive.Logger2
import recycler.BaseRecyclerAdapter
import app.cynelio.listeners.WidgetClickListener
import app.diary.model2.MediaType
import com.dorsaza.app.digistatmobile.R

/**
 * EnumAdapter
 *
 * Check box list where multiple
 * items can be selected
 */
class EnumAdapter(private val data: ArrayList<MediaType>,
                  val selectedItems: ArrayList<MediaType>)
    : BaseRecyclerAdapter() {

    val tag = EnumAdapter::class.java.simpleName

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * OnBindViewHolder(holder, position)
     *
     * Implementation brings data into the views
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A holder that is not a DomainViewHolder makes the cast throw; other DomainViewHolder
        // subtypes are left unbound.
        val viewHolder = holder as DomainViewHolder
        val entry = data[position]
        when(viewHolder) {
            is ItemCheckViewHolder -> {
                val name: String = entry.name
                val button = viewHolder.checkBox
                button.text = name
                val click = WidgetClickListener(this, entry,
                    7, viewHolder)
                button.setOnClickListener(click)
                // Set after the listener is attached, which is fine because the listener reacts
                // only to taps and so this reset does not fire it.
                button.isChecked = selectedItems.contains(entry)
            }
        }
    }

    /**
     * OnCreateViewHolder(parent, viewType)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Logger2.verbose(tag, String.format("onCreateViewHolder: selectedItems=%s, data=%s", selectedItems, data))
        // create a new view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.check_box_entry, parent, false)
        return ItemCheckViewHolder(v)
    }
}
