/*
 * Clears the shared content container and inflates the detail layout into it, keeping the icon,
 * label, value, unit and divider views for binding.
 */
package app.form.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class DetailViewHolder constructor(itemView: View) : BaseViewHolder(itemView)  {
    val iconView: View
    val labelView: TextView
    val valueView: TextView
    val unitView: TextView
    val dividerView: View

    init {
        contentContainer.removeAllViews()
        val layoutId = R.layout.vitals_item_detail
        // When inflate gets a non-null root, it attaches the layout to contentContainer and
        // returns that container, so the lookups below search inside it.
        val container =LayoutInflater.from(itemView.context).inflate(layoutId, contentContainer)
        iconView = container.findViewById<View>(R.id.vitals_detail_icon)
        labelView = container.findViewById<View>(R.id.vitals_detail_label) as TextView
        valueView = container.findViewById<View>(R.id.vitals_detail_value) as TextView
        unitView = container.findViewById<View>(R.id.vitals_detail_unit) as TextView
        dividerView = container.findViewById<View>(R.id.vitals_detail_divider)
    }
}
