/*
 * Writes each text change in one of the six range fields of an EntryViewHolder straight into the
 * ItemData behind that row. onTextChanged reads the owner's dataHolder at the moment of the
 * change, so a holder rebound to another item writes to the new item, and a null dataHolder turns
 * the change into a no-op. A programmatic setText also fires the watcher, so text set while
 * dataHolder is already assigned is copied back as well.
 */
package zentalin.ui

import android.text.Editable
import android.text.TextWatcher
import app.cdss.items.ItemData

// Copies the edited text into the matching field of the bound item data
class FieldTextWatcher(
    val owner: EntryViewHolder,
    val fieldIndex: Int
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Index mapping is 0 lowHigh, 1 lowMedium, 2 lowLow, 3 highLow, 4 highMedium, and 5 or any
        // other value highHigh. The whole current text is stored as a string, so typing "12"
        // leaves "12", not a number.
        when (fieldIndex) {
            0 -> {
                val holder = owner.dataHolder
                if (holder != null) {
                    val text = s.toString()
                    // This unchecked cast throws ClassCastException if the holder's owner is not
                    // an ItemData.
                    val dataName = holder.owner as ItemData
                    dataName.lowHigh = text
                }
            }
            1 -> {
                val holder = owner.dataHolder
                if (holder != null) {
                    val text = s.toString()
                    val dataName = holder.owner as ItemData
                    dataName.lowMedium = text
                }
            }
            2 -> {
                val holder = owner.dataHolder
                if (holder != null) {
                    val text = s.toString()
                    val dataName = holder.owner as ItemData
                    dataName.lowLow = text
                }
            }
            3 -> {
                val holder = owner.dataHolder
                if (holder != null) {
                    val text = s.toString()
                    val dataName = holder.owner as ItemData
                    dataName.highLow = text
                }
            }
            4 -> {
                val holder = owner.dataHolder
                if (holder != null) {
                    val text = s.toString()
                    val dataName = holder.owner as ItemData
                    dataName.highMedium = text
                }
            }
            else -> {
                val holder = owner.dataHolder
                if (holder != null) {
                    val text = s.toString()
                    val dataName = holder.owner as ItemData
                    dataName.highHigh = text
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable) {

    }
}
