/*
 * Shows a list of strings in a RecyclerView, diffing updates through the ItemCallback it is given.
 * Each string's blankness picks a view type, onCreateViewHolder inflates a layout for that type,
 * and onBindViewHolder renders the string as compact HTML coloured by state, or only sets a
 * background when the holder has no title view. Taps on the text go to clickListener together with
 * this adapter.
 */
package fennelia.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.dorsaza.app.digistatmobile.R
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import device.PowerState
import app.cynelio.domain.ClickHandler

class HtmlTextAdapter( callback: DiffUtil.ItemCallback<String> )
    : ListAdapter<String, RecyclerView.ViewHolder>( callback ) {

    var clickListener: ClickHandler? = null
    /**
     * Must be set before the first bind, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var state: PowerState

    // For displaying the titles
    override fun getItemViewType(position: Int): Int {
        val entry = getItem( position )
        // Blank strings give 0 and all others 1; onCreateViewHolder maps 0 to the title layout and
        // 1 to the divider layout.
        return if( entry.isBlank() )
            0
        else
            1
    }

    override fun onBindViewHolder( holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder always returns a SimpleViewHolder.
        val simpleVH = holder as SimpleViewHolder
        val context = simpleVH.itemView.context
        val entry = getItem( position )

        val textColor: Int
        val backgroundId: Int
        // The alert states use the orange palette; every other state uses cyan.
        when( state ) {
            PowerState.INFO,
            PowerState.ERROR,
            PowerState.BELL -> {
                textColor = ContextCompat.getColor( context, R.color.orange_highlight )
                backgroundId = R.drawable.marquee_bcma_no_name
            }
            else -> {
                textColor = ContextCompat.getColor( context, R.color.cyan_highlight )
                backgroundId = R.drawable.marquee_reg_no_name
            }
        }

        val titleView = simpleVH.titleView
        if( titleView == null )
        {
            simpleVH.dividerView!!.setBackgroundResource( backgroundId )
            return
        }

        titleView.text = HtmlCompat.fromHtml( entry, HtmlCompat.FROM_HTML_MODE_COMPACT )

        titleView.setBackgroundResource( backgroundId )
        titleView.setTextColor( textColor )

        titleView.setOnClickListener {
            // With a null clickListener the tap does nothing.
            clickListener?.link( it, this@HtmlTextAdapter )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int ): RecyclerView.ViewHolder {
        val v = if( viewType == 0 )
            LayoutInflater.from( parent.context).inflate( R.layout.listview_item_title, parent, false )
        else // index == 1
            LayoutInflater.from( parent.context).inflate( R.layout.divider, parent, false )

        return SimpleViewHolder(
            v
        )
    }
}
