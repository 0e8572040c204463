/*
 * Handles the device buttons of a ParameterRow. Kind 0 asks the builder's fragment for a dated
 * default value for the row's item id. Any other kind clears the drawn value and resets the
 * elapsed display.
 */
package app.vitals.row

import android.view.View
import app.archive.Logger2

class RowClickListener(val row: ParameterRow, val kind: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                Logger2.verbose(row.TAG, "renderRow::vtDeviceRefresh: click")

                val builder = row.getBuilder()
                if (builder != null && builder.fragment != null) {
                    val item = row.item!!
                    builder.fragment!!.requestDefaultDatedValue(item.id ?: "")
                }
            }

            else -> {
                Logger2.verbose(row.TAG, "renderRow::vtDeviceReset: click")
                // Only the drawn text is cleared; lastValue and item.value keep their values.
                row.drawParameterValue("")
                row.resetElapsed()
            }
        }
    }
}
