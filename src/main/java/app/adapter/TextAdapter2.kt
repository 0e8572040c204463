/*
 * Shows date header items as plain text rows, one EventTextViewHolder per item. Each bound row
 * gets a DomainClickListener built with this adapter and its item, so clicks are tied to the item
 * the row currently shows.
 */
package app.adapter

import com.dorsaza.app.digistatmobile.R

import android.view.ViewGroup
import app.archive.Logger2
import androidx.recyclerview.widget.RecyclerView
import app.cynelio.domain.DomainClickListener
import app.chart.DispatchListener
import app.diary.model2.DateHeaderItem

class TextAdapter2(
    private val items: List<DateHeaderItem>
) : RecyclerView.Adapter<EventRowHolder>() {

    val logTag = TextAdapter2::class.java.simpleName

    var listener: DispatchListener? = null

    /**
     * Logs on every call, and RecyclerView asks for the count often, so verbose logging here can
     * be noisy.
     */
    override fun getItemCount(): Int {(items.size).also {
        Logger2.verbose(logTag, "getItemCount: ret: %d".format(it))
        return it
    }
    }

    /**
     * A single view type means onCreateViewHolder always builds an EventTextViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventRowHolder {
        val view = androidx.savedstate.SavedStateHelpers.inflateViewChecked(parent, "parent", R.layout.item_text_scs, parent, false)!!
        return EventTextViewHolder(view)
    }

    override fun onBindViewHolder(holder: EventRowHolder, position: Int) {
        // Position must fall within items; this adapter never adds to or removes from the list.
        val item = items[position]
        when (holder) {
            is EventTextViewHolder -> {
                with(holder.textView) {
                    // Replaced on each bind, so a recycled row never keeps an earlier item's text.
                    text = item.text

                    val listener = DomainClickListener(
                        29,
                        this@TextAdapter2,
                        item
                    )
                    setOnClickListener(listener)
                }
            }
        }
    }
}
