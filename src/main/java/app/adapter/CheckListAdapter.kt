/*
 * Shows a list of DiaryAuthor entries as check boxes. Each box is labelled from the entry's names
 * and abbreviation, and it is checked when the entry is in selectedItems. Every row uses one view
 * type and one layout, so onCreateViewHolder only inflates the row and onBindViewHolder fills each
 * reused holder. Clicks go to a WidgetClickListener built at each bind from this adapter, the
 * entry and the holder.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.archive.Logger2
import recycler.BaseRecyclerAdapter
import app.cynelio.listeners.WidgetClickListener
import app.diary.model2.DiaryAuthor
import com.dorsaza.app.digistatmobile.R

/**
 * CheckListAdapter
 *
 * Check box list where multiple
 * items can be selected
 */
class CheckListAdapter(private val data: ArrayList<DiaryAuthor>,
                       val selectedItems: ArrayList<DiaryAuthor>)
: BaseRecyclerAdapter() {

    val tag = CheckListAdapter::class.java.simpleName

    /**
     * Zero for every position, so one holder type serves all rows.
     */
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
        val item = holder as CheckBoxBaseViewHolder
        val entry = data[position]
        when(item) {
            is CheckBoxViewHolder -> {
                val fullName = String.format("%s %s", entry.firstName, entry.lastName)
                // When both names are empty the format gives " ", which is treated as no name.
                var name: String = if (fullName == " ") "" else fullName
                val abbr = entry.abbrev
                // With abbrev "AL": "Ann" and "Lee" give "Lee, Ann - AL"; only "Lee" gives "Lee -
                // AL"; no names at all give "AL".
                name = if (name.isNotEmpty()) {
                    if (entry.lastName.isEmpty())
                        String.format("%s - %s", entry.firstName, abbr)
                    else if (entry.firstName.isEmpty())
                        String.format("%s - %s", entry.lastName, abbr)
                    else
                        String.format("%s, %s - %s", entry.lastName, entry.firstName, abbr)
                } else {
                    abbr
                }

                val button = item.checkBox
                button.text = name
                val click = WidgetClickListener(this, entry,
                    6, item)
                button.setOnClickListener(click)
                // Set on every bind because holders are reused; membership follows DiaryAuthor
                // equality.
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
            .inflate(R.layout.simple_check_box, parent, false)
        return CheckBoxViewHolder(v)
    }
}
