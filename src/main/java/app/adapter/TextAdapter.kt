/*
 * Shows plain strings as tappable text rows from the text_tag layout. Each bind puts the string in
 * the row's text view and attaches a DomainClickListener holding this adapter and that string. A
 * tap therefore carries the text itself rather than its position.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.archive.Logger2
import recycler.BaseRecyclerAdapter
import app.cynelio.domain.DomainClickListener
import app.chart.DispatchListener
import com.dorsaza.app.digistatmobile.R

class TextAdapter(private val items: ArrayList<String>): BaseRecyclerAdapter() {

    var callback: DispatchListener? = null
    val tag = TextAdapter::class.java.simpleName

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * OnBindViewHolder(holder, position)
     *
     * Implementation brings data into the views
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders come only from onCreateViewHolder, so the TextViewHolder branch always applies.
        val item = holder as BaseTextViewHolder
        val data = items[position]
        when(item) {
            is TextViewHolder -> {
                val view = item.textView
                view.text = data
                val listener = DomainClickListener(27,
                    this, data)
                view.setOnClickListener(listener)
            }
        }
    }

    /**
     * OnCreateViewHolder(parent, viewType)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Logs the whole list each time a holder is created.
        Logger2.verbose(tag, String.format("onCreateViewHolder: data=%s", items))
        // create a new view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.text_tag, parent, false)
        return TextViewHolder(v)
    }
}
