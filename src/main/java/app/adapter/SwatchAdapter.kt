/*
 * Shows ColorTag entries as swatches: each row gets a solid background in the tag's color and the
 * tag's name. Tapping a row's root view hands the tag to a DomainClickListener, which is built
 * with this adapter at each bind.
 */
package app.adapter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.archive.Logger2
import recycler.BaseRecyclerAdapter
import app.cynelio.domain.DomainClickListener
import app.diary.model2.ColorTag
import app.chart.DispatchListener
import com.dorsaza.app.digistatmobile.R

class SwatchAdapter(private val items: ArrayList<ColorTag>): BaseRecyclerAdapter() {

    val tag = SwatchAdapter::class.java.simpleName

    var callback: DispatchListener? = null

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        val ret = items.size
        // Logged on every call, and RecyclerView calls this often.
        Logger2.verbose(tag, String.format("getItemCount: ret: %d", ret))
        return ret
    }

    /**
     * OnBindViewHolder(holder, position)
     *
     * Implementation brings data into the views
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only SwatchViewHolder rows are bound, and onCreateViewHolder makes nothing else.
        val viewHolder = holder as LabelViewHolder
        val data = items[position]
        when(viewHolder) {
            is SwatchViewHolder -> {
                // parseColor reads forms such as "#RRGGBB", "#AARRGGBB" or a color name.
                val colorInt = Color.parseColor(data.color)
                viewHolder.swatchImage.background = ColorDrawable(colorInt)

                viewHolder.labelText.text = data.name
                val listener = DomainClickListener(26,
                    this, data)
                // The whole row, not just the swatch, reacts to taps.
                viewHolder.rootView.setOnClickListener(listener)
            }
        }
    }

    /**
     * OnCreateViewHolder(parent, viewType)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.swatch_tag, parent, false)
        return SwatchViewHolder(v)
    }
}
