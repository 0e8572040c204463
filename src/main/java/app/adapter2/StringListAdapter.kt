/*
 * Lists strings as plain text rows with alternating backgrounds and makes each row clickable. The
 * view type is derived from position parity, so onCreateViewHolder can colour the row once while
 * onBindViewHolder sets the text and a TaggedClickListener tagged 9 carrying the row's string.
 */
package app.adapter2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.adapter.TaggedClickListener
import com.dorsaza.app.digistatmobile.R
import app.cynelio.domain.EventDispatcher
import recycler.BaseRecyclerAdapter

class StringListAdapter
constructor(
    val items: ArrayList<String>
) : BaseRecyclerAdapter() {

    // Even positions (0, 2, 4...) get type 1 and therefore the odd-row background; holders are
    // reused only within a type, so the colour set at creation stays right.
    override fun getItemViewType(position: Int) = if (position % 2 == 0) 1 else 0

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {

        val holder = holder as SectionViewHolder

        val str = items[i]

        if (holder is TextHolder) {
            holder.label.let { label ->
                label.text = str
                // Attached on every bind so a recycled label reports its current string, not the
                // previous one.
                label.setOnClickListener(TaggedClickListener(9, this, str))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_plain, parent, false)
        val holder = TextHolder(view)

        holder.label.run {

            if (type == 1) {
                // Type 0 labels keep the layout's own background.
                setBackgroundColor(ContextCompat.getColor(context, R.color.text__view_odd_row_background))
            }
        }

        return holder
    }

    var clickListener: EventDispatcher? = null

    val tag: String = StringListAdapter::class.java.simpleName
}
