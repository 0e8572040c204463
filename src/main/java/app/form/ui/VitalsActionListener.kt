/*
 * Handles two button actions on a vitals dataset card, chosen by mode. Mode 0 rolls the item's
 * pending flag and count back to the saved values and redraws the card's controls. Mode 1 sends a
 * snapshot of the pending settings to the activity through the adapter's callback target, as
 * DatasetSwitchListener does but with false as the last argument.
 */
package app.form.ui

import android.view.View
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.model4.SettingsState
import app.vitals.datasets.VTPatientDatasetsFragment

class VitalsActionListener private constructor(val mode: Int, val adapter: VitalsAdapter, val holder: VitalCardHolder, val item: SettingsState) : View.OnClickListener {

    /**
     * The argument order picks the mode: with adapter first it is 1, the sending branch, and with
     * item first it is 0, the rollback branch.
     */
    constructor(adapter: VitalsAdapter, holder: VitalCardHolder, item: SettingsState) : this(1, adapter, holder, item)
    constructor(item: SettingsState, holder: VitalCardHolder, adapter: VitalsAdapter) : this(0, adapter, holder, item)

    override fun onClick(v: View) {
        when (this.mode) {
            0 -> {
                SavedStateHelpers.logInfo("onBindViewHolder::onClick:imgButtonCancel", 0, "B", arrayOf<Any?>())
                // Resets originalFlag and originalCount from enabled and savedCount, then redraws
                // the interval, duration and checkbox from those restored values. The alert icon
                // follows hasChanges.
                this.item.originalFlag = this.item.enabled
                this.item.originalCount = this.item.savedCount
                this.item.flag = this.item.savedFlag
                holder.alertIcon.visibility = if (this.item.hasChanges) View.VISIBLE else View.GONE
                VitalsAdapter.selectInterval(this.holder, this.item)
                adapter.showDuration(this.holder, this.item)
                this.holder.checkBox.isChecked = this.item.originalFlag == true
            }
            else -> {
                val sb = StringBuilder()
                sb.append(String.format("onBindViewHolder::onClick:imgButtonOk", *arrayOf<Any>()))
                Logger2.verbose("B", sb.toString())
                // The snapshot copies the item's current originalFlag and originalCount but uses
                // savedFlag as its flag. A null currentPatient throws.
                val newItem = SettingsState()
                newItem.value = item.value
                newItem.flag = item.savedFlag
                newItem.originalFlag = item.originalFlag
                newItem.originalCount = item.originalCount
                holder.detailPanel.visibility = View.VISIBLE
                holder.header.visibility = View.GONE
                item.dirty = true
                val listener = adapter.callback
                if (listener != null) {
                    val fragment = listener.target as VTPatientDatasetsFragment
                    val vTActivity = fragment.vtActivity
                    if (vTActivity != null) {
                        val currentPatient = fragment.currentPatient
                        vTActivity.updatePatientDatasetConfiguration(currentPatient!!.patientId, newItem, false)
                    }
                }
            }
        }
    }

}
