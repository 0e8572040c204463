/*
 * Holds the check box found by R.id.check_box in one row, which CheckListAdapter labels and binds.
 */
package app.adapter

import android.view.View

import androidx.appcompat.widget.AppCompatCheckBox

import com.dorsaza.app.digistatmobile.R

/**
 * CheckBoxViewHolder
 *
 * Regular Checkbox entry
 */
class CheckBoxViewHolder(view: View): CheckBoxBaseViewHolder(view) {

    val checkBox: AppCompatCheckBox = view.findViewById(R.id.check_box)
}
