/*
 * Clears the shared content container and inflates the constraint layout into it. It keeps the
 * name, code, value, unit, separator and divider views plus an optional ConstraintLayout.
 */
package app.form.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorsaza.app.digistatmobile.R

class ConstraintViewHolder constructor(itemView: View) : BaseViewHolder(itemView) {
    val nameView: TextView
    val codeView: TextView
    val separatorView: View
    val valueView: TextView
    val unitView: TextView
    val bottomDivider: View
    val constraintContainer: ConstraintLayout?

    init {
        contentContainer.removeAllViews()
        val layoutId = R.layout.vitals_item_constraint
        val container =LayoutInflater.from(itemView.context).inflate(layoutId, contentContainer)
        nameView = container.findViewById<View>(R.id.vitals_constraint_name) as TextView
        codeView = container.findViewById<View>(R.id.vitals_constraint_code) as TextView
        separatorView = container.findViewById<View>(R.id.vitals_detail_icon)
        // The value and unit fields come from the vitals_detail_label and vitals_detail_value ids,
        // so bind text through these fields rather than by id name.
        valueView = container.findViewById<View>(R.id.vitals_detail_label) as TextView
        unitView = container.findViewById<View>(R.id.vitals_detail_value) as TextView
        bottomDivider = container.findViewById<View>(R.id.vitals_detail_divider)

        // The nullable cast lets a layout without vitals_constraint_container yield null here,
        // where the non-null casts above would throw.
        constraintContainer =container.findViewById<View>(R.id.vitals_constraint_container) as ConstraintLayout?
    }
}
