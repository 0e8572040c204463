/*
 * Clears the shared content container and fills it with the checkbox layout, keeping that layout's
 * AppCompatCheckBox; the base init has already hidden the header.
 */
package app.form.ui

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import com.dorsaza.app.digistatmobile.R

class CheckBoxViewHolder constructor(itemView: View) : BaseViewHolder(itemView) {
    val checkBox: AppCompatCheckBox

    init {
        contentContainer.removeAllViews()
        val layoutId = R.layout.flowsheet_item_checkbox
        val container =LayoutInflater.from(itemView.context).inflate(layoutId, contentContainer)
        checkBox =container.findViewById<View>(R.id.vitals_item_checkbox) as AppCompatCheckBox
    }
}
