/*
 * Reacts to a dataset switch being toggled. It stores the new state on the bound item, marks the
 * item dirty, switches the card from the header to the detail panel, and sends a SettingsState
 * snapshot to the activity through the adapter's callback target.
 */
package app.form.ui

import android.view.View
import android.widget.CompoundButton
import app.archive.Logger2
import app.model4.SettingsState
import app.vitals.datasets.VTPatientDatasetsFragment

class DatasetSwitchListener(val adapter: VitalsAdapter, val holder: VitalCardHolder, val item: SettingsState) : CompoundButton.OnCheckedChangeListener {

    /**
     * The snapshot takes its original flag and count from enabled and savedCount. Nothing is sent
     * when the adapter has no callback or the fragment has no activity, and a null currentPatient
     * throws.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val sb = StringBuilder()
        sb.append(String.format("onBindViewHolder::onClick:switchDatasetState", *arrayOf<Any>()))
        Logger2.verbose("B", sb.toString())
        item.flag = isChecked
        val newItem = SettingsState()
        newItem.value = item.value
        newItem.flag = item.flag
        newItem.originalFlag = item.enabled
        newItem.originalCount = item.savedCount
        holder.detailPanel.visibility = View.VISIBLE
        holder.header.visibility = View.GONE
        item.dirty = true
        val listener = adapter.callback
        if (listener != null) {
            val fragment = listener.target as VTPatientDatasetsFragment
            val vTActivity = fragment.vtActivity
            if (vTActivity != null) {
                val currentPatient = fragment.currentPatient
                vTActivity.updatePatientDatasetConfiguration(currentPatient!!.patientId, newItem, true)
            }
        }
    }

}
