/*
 * Holds the four views of one popup row, found once at inflation so binding does not search the
 * layout again.
 */
package app.backpress

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R

class PopupMenuViewHolder(view: View) : RecyclerView.ViewHolder(view)
{
	val titleView: TextView = view.findViewById(R.id.item_title)
	val iconView: ImageView = view.findViewById(R.id.item_icon)
	val rowLayout: LinearLayout = view.findViewById(R.id.ll_row)
	val badgeCountView: TextView = view.findViewById(R.id.tv_badge_count)
}
