/*
 * Shows DiaryTag entries as rows with a tinted color image, the tag label and a check box. The box
 * is checked when the tag is in selectedItems. Each bind attaches two listeners: a ClickHandler on
 * the check box, and a WidgetClickListener on the whole row that carries this adapter and the tag.
 */
package app.adapter

import android.graphics.Color
import android.graphics.LightingColorFilter
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.archive.Logger2
import recycler.BaseRecyclerAdapter
import app.cynelio.domain.ClickHandler
import app.cynelio.listeners.WidgetClickListener
import app.diary.model2.DiaryTag
import com.dorsaza.app.digistatmobile.R

class ColorListAdapter(private val data: ArrayList<DiaryTag>,
                       val selectedItems: ArrayList<DiaryTag>): BaseRecyclerAdapter() {

    val tag = ColorListAdapter::class.java.simpleName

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
        val item = holder as BaseViewHolder
        val entry = data[position]
        when(item) {
            is ColorItemViewHolder -> {
                var colorInt = Color.GRAY
                // Any parse failure, such as a malformed or missing color, leaves the row gray
                // instead of failing the bind.
                try {
                    colorInt = Color.parseColor(entry.color)
                } catch (e: Exception) {
                    // fallback
                }
                // Multiplies each channel of the image by the tag color and adds 1 to blue, so a
                // white pixel with color #FF8000 becomes (255, 128, 1).
                val filter = LightingColorFilter(colorInt, 1)
                item.colorImage.colorFilter = filter

                val title = entry.label
                item.titleText.text = title
                val rowClick = ClickHandler(19, item)
                item.checkBox.setOnClickListener(rowClick)
                val clickListener = WidgetClickListener(this, entry,
                    9, item)
                item.rootView.setOnClickListener(clickListener)
                // Reset on every bind, since reused holders keep the previous row's checked state.
                item.checkBox.isChecked = selectedItems.contains(entry)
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
            .inflate(R.layout.color_item, parent, false)
        return ColorItemViewHolder(v)
    }
}
