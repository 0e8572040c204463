/*
 * Lists media type choices as checkboxes, each labelled by its item's numeric value and checked
 * when the item is in selectedItems. Clicks go to a WidgetClickListener built with this adapter,
 * the item and the holder; because selectedItems is public, changes made elsewhere show once rows
 * are rebound.
 */
package app.adapter

import com.dorsaza.app.digistatmobile.R

import android.view.LayoutInflater
import android.view.ViewGroup
import app.archive.Logger2
import androidx.recyclerview.widget.RecyclerView
import app.cynelio.listeners.WidgetClickListener
import state.MediaTypeResolver

class SelectionAdapter(
    private val items: ArrayList<MediaTypeResolver>,
    val selectedItems: ArrayList<MediaTypeResolver>
) : RecyclerView.Adapter<SelectionHolder>() {

    val logTag = SelectionAdapter::class.java.simpleName

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Every row uses one view type, so each holder is a SelectionCheckBoxViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionHolder {
        Logger2.verbose(
            logTag,
            "onCreateViewHolder: selectedItems=%s, data=%s".format(
                selectedItems, items
            )
        )
        // The checkbox layout is inflated without attaching it, since RecyclerView adds the row
        // itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_checkbox_scs, parent, false)!!
        return SelectionCheckBoxViewHolder(view)
    }

    override fun onBindViewHolder(holder: SelectionHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is SelectionCheckBoxViewHolder -> {
                with(holder.checkBox) {
                    // Values 1 to 4 pick the events, measurements, notes or bolus label; any other
                    // value, such as 0, leaves the box unlabelled.
                    text = when (item.value) {
                        1 -> {
                            context.getString(R.string.label_events)
                        }

                        2 -> {
                            context.getString(R.string.label_measurements)
                        }

                        3 -> {
                            context.getString(R.string.label_notes)
                        }

                        4 -> {
                            context.getString(R.string.label_bolus)
                        }

                        else -> ""
                    }
                    // Created anew on each bind, so a recycled checkbox reports clicks for the
                    // item it now shows.
                    val listener = WidgetClickListener(
                        this@SelectionAdapter,
                        item,
                        8,
                        holder
                    )
                    this.setOnClickListener(listener)

                    // Set on every bind because holders are recycled; contains uses
                    // MediaTypeResolver's equals, so an equal but distinct object also counts as
                    // selected.
                    isChecked = selectedItems.contains(item)
                }
            }
        }
    }
}
