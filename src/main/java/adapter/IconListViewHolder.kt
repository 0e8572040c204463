/*
 * Looks up the row container, label text and icon image once, when IconListAdapter creates a row,
 * so each bind can set them directly without searching the view tree.
 */
package adapter

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.dorsaza.app.digistatmobile.R

class IconListViewHolder(view: View) : AbstractValueViewHolder(view) {
    val rowView: View
    val labelView: TextView
    val iconView: AppCompatImageView

    init {
        rowView = view.findViewById(R.id.containerValueRow)
        labelView = view.findViewById(R.id.tvValueLabel)
        iconView = view.findViewById(R.id.imgIcon)
    }
}
