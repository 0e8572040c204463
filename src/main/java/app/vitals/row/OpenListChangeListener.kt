/*
 * Keeps a DropdownRow's last value, selected option id and changed flag in step with an open list.
 * Typed text clears the selected id, while choosing an entry stores that option's id and marks the
 * option selected. After each change the row's selections are cleared, and for a primary item the
 * fragment recalculates its score.
 */
package app.vitals.row

import app.model4.SelectOption
import com.dorsaza.commonlib.ui.UMSOpenList

class OpenListChangeListener internal constructor(

        private val owner: DropdownRow
) : UMSOpenList.OnChangeListener {


    override fun onInput(value: String) {
        owner.lastValue = value
        owner.lastIndex = ""

        var changed = false
        // Since lastIndex was just emptied, the row counts as changed when the text differs from
        // the original value, ignoring case, or when the display value is not empty.
        val lastIndex = owner.lastIndex
        if (!value.equals(owner.originalValue, ignoreCase = true) || !lastIndex.equals(owner.displayValue, ignoreCase = true)) {

            changed = true
        }
        owner.setChanged(changed)
        DropdownRow.clearSelections(owner)

        if (owner.item != null && owner.item!!.isPrimary == true) {

            val fragment = owner.builder?.fragment
            fragment?.forceCalculateScore(false)
        }
    }

    override fun onSelect(index: Int, value: String) {
        // Throws if the dropdown is null or its selected item is not a SelectOption.
        val item = owner.dropdown!!.selectedItem as SelectOption
        owner.lastIndex = item.id
        owner.lastValue = value
        // Changed means the chosen text or the option id differs from the original value or the
        // display value, ignoring case.
        owner.setChanged(!value.equals(owner.originalValue, ignoreCase = true) || !owner.lastIndex.equals(owner.displayValue, ignoreCase = true))
        DropdownRow.clearSelections(owner)
        item.selected = true

        if (owner.item != null && owner.item!!.isPrimary == true) {

            val fragment = owner.builder?.fragment
            fragment?.forceCalculateScore(false)
        }
    }

}
