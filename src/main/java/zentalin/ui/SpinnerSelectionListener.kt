/*
 * Reacts to spinner selections in one of two modes, chosen by the constructor. Mode 0 writes the
 * code of the chosen entry into a SpinnerViewHolder's item; mode 1 marks an option of a
 * VitalItemRow as selected and passes it to a DiaryClickHandler. owner and data are stored as Any
 * and cast back according to mode, so each constructor fixes how both are read.
 */
package zentalin.ui

import android.view.View
import android.widget.AdapterView
import app.archive.Logger2
import app.cdss.model.LabeledValue
import app.list.DiaryClickHandler
import app.model4.SelectOption
import app.vitals.row.VitalItemRow
import androidx.savedstate.SavedStateHelpers
import java.util.Locale

class SpinnerSelectionListener : AdapterView.OnItemSelectedListener {
    private val owner: Any
    private val data: Any
    /**
     * Set to 0 by the holder constructor and to 1 by the row constructor.
     */
    private val mode: Int


    constructor(holder: SpinnerViewHolder, options: HashMap<Int, LabeledValue>) {
        this.mode = 0
        this.owner = holder
        this.data = options
    }

    constructor(row: VitalItemRow, handler: DiaryClickHandler) {
        this.mode = 1
        this.data = row
        this.owner = handler
    }


    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        when (mode) {
            0 -> {
                val spinnerHolder = this.owner as SpinnerViewHolder
                Logger2.verbose(
                    spinnerHolder.tag,
                    "setOnItemSelectedListener: $position"
                )
                val hashMap = this.data as HashMap<Int, LabeledValue>
                // The map is keyed by position; with three entries, position 2 passes and 3 is
                // skipped, and a missing key or a null item leaves the value unchanged.
                if (hashMap.size - 1 >= position) {
                    val findCode = hashMap[position]
                    if (findCode != null) {
                        spinnerHolder.item?.value = findCode.code
                    }
                }
            }

            1 -> {
                val vitalItemRow = this.data as VitalItemRow
                val optionSelected: SelectOption?
                if (vitalItemRow.item!!.options!!.size > position && position >= 0) {
                    optionSelected = vitalItemRow.item!!.options!!.get(position) as SelectOption
                } else {
                    optionSelected = null
                }

                if (optionSelected != null) {
                    optionSelected.selected = true
                } else {
                    // With no valid option the row is reset to unchanged with no last value, and
                    // the handler is still called with null.
                    vitalItemRow.setChanged(false)
                    vitalItemRow.setLastValue(null)
                }
                SavedStateHelpers.logInfoLocalized(
                    arrayOf<Any?>(optionSelected, vitalItemRow.editMode, vitalItemRow.changed, position), 4,
                    Locale.getDefault(),
                    "onItemSelected: %s, isEditMode: %s, changed: %s, position: %d", "i"
                )
                (this.owner as DiaryClickHandler).onClick(optionSelected)
            }

            else -> {
            }
        }
    }


    override fun onNothingSelected(parent: AdapterView<*>?) {
        when (mode) {
            0 -> Logger2.verbose(
                (this.owner as SpinnerViewHolder).tag,
                "onNothingSelected: nothing"
            )

            else -> {
            }
        }
    }

    private fun ignoreSelection(parent: android.widget.AdapterView<*>) {

    }
}
