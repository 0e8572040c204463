/*
 * Adapter that shows the overflow entries as popup rows, each with a title, an icon, a count badge
 * and a highlight for the row whose resId equals selectedId. items and clickCallback are set by
 * the caller before the list is shown. context is captured when the first view holder is created,
 * and binding uses it for the row drawables.
 */
package app.backpress

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.cynelio.domain.DomainClickListener
import app.clicks.DispatchingCallback
import com.dorsaza.app.digistatmobile.R

class PopupMenuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
	lateinit var items: ArrayList<ResourceItem>
	lateinit var clickCallback: DispatchingCallback
	lateinit var context: Context
	var selectedId: Int? = null

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
	{
		context = parent.context
		val view = LayoutInflater.from(parent.context).inflate(R.layout.item_popup_menu, parent, false)
		return PopupMenuViewHolder(view)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
	{
		val viewHolder = holder as PopupMenuViewHolder
		val item = items[position]

		// A new listener is made on each bind and carries the bound item, so recycled rows never
		// keep a stale item.
		viewHolder.rowLayout.setOnClickListener(DomainClickListener(1, this, item))
		viewHolder.titleView.text = item.label
		viewHolder.iconView.setImageDrawable(item.icon)

		// A null selectedId matches no row, so then no row is highlighted.
		if (selectedId == item.resId)
		{
			viewHolder.rowLayout.background = ContextCompat.getDrawable(context, R.color.bng_selected)
			viewHolder.titleView.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			viewHolder.rowLayout.background = ContextCompat.getDrawable(context, R.color.bng_unselected)
			viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
		}

		// Counts of zero or less hide the badge view.
		if (item.count > 0)
		{
			viewHolder.badgeCountView.visibility = View.VISIBLE
			viewHolder.badgeCountView.text = item.count.toString()
		}
		else
		{
			viewHolder.badgeCountView.visibility = View.GONE
		}
	}

	override fun getItemCount(): Int {
		return items.size
	}
}
