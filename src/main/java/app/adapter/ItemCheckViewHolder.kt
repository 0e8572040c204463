/*
 * Holds the check box at R.id.check_box in one check_box_entry row, which EnumAdapter labels and
 * binds.
 */
package app.adapter

import android.view.View

import androidx.appcompat.widget.AppCompatCheckBox

import com.dorsaza.app.digistatmobile.R

/**
 * ItemCheckViewHolder
 *
 * Regular Checkbox entry
 */
class ItemCheckViewHolder(view: View): DomainViewHolder(view) {

    val checkBox: AppCompatCheckBox = view.findViewById(R.id.check_box)
}
