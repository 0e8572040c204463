/*
 * Holds the row, icon, optional second icon, label, value and divider views of an item layout, and
 * makes the row visible when created.
 */
package app.form.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.dorsaza.app.digistatmobile.R

class ItemViewHolder(view: View) : ItemPlaceholderViewHolder(view) {
    val rowView: View = view.findViewById(R.id.row)
    val iconView: AppCompatImageView = view.findViewById(R.id.icon)
    /**
     * Declared nullable, because findViewById returns null when a layout has no iconSecond view.
     */
    val secondIconView: AppCompatImageView? = view.findViewById(R.id.iconSecond)
    val labelText: TextView = view.findViewById(R.id.label)
    val valueText: TextView = view.findViewById(R.id.value)
    val dividerView: View = view.findViewById(R.id.divider)

    init {
        view.findViewById<View>(R.id.cell)
        // 0 is View.VISIBLE, so each new holder starts with its row shown.
        rowView.visibility = 0
    }
}
