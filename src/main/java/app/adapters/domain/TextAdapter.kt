/*
 * Shows a list of MinuteLabel items as single-line rows: each bind writes the label's text into
 * the row's titleView and attaches a DomainClickListener carrying this adapter and that label.
 */
package app.adapters.domain

import alarms.MinuteLabel
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.cynelio.domain.DomainClickListener
import app.chart.DispatchListener
import com.dorsaza.app.digistatmobile.R
import recycler.BaseRecyclerAdapter

class TextAdapter(val items: ArrayList<MinuteLabel>) : BaseRecyclerAdapter() {
    val tag: String = TextAdapter::class.java.getSimpleName()

    var listener: DispatchListener? = null
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cardHolder: TextViewHolder =
            holder as TextViewHolder
        val data: MinuteLabel = items.get(position)
        val text: String = data.text
        cardHolder.titleView.setText(text)
        // A new listener is built on each bind, so a recycled row always reports the label it
        // currently shows.
        cardHolder.titleView.setOnClickListener(
            DomainClickListener(
                18,
                this,
                data
            )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The !! throws NullPointerException if the helper returns no view.
        val itemView: View = SavedStateHelpers.inflateViewChecked(
            parent,
            "parent", R.layout.layout_view_alert_list, parent, false
        )!!
        return TextViewHolder(itemView)
    }
}
