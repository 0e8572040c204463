/*
 * Handles a tap on a schedule row by finding the matching dataset in the hosting
 * VitalsDatasetsFragment and opening it through the fragment's activity. When mode is 0 it opens
 * the dataset detail. Any other mode first needs the DATASET_ADD permission and edit rights on the
 * current patient, then opens the dataset status screen. Both paths match the clicked item's id
 * against fragment.allDatasets and use the first hit, showing a "not available" toast when nothing
 * matches. The click does nothing when the adapter has no itemListener or the fragment has no
 * activity.
 */
package app.form.ui

import android.view.View
import app.model4.ScheduleEntry
import common.ToastUtils
import app.vitals.datasets.VitalsDatasetsFragment
import com.dorsaza.app.digistatmobile.R

class ActionClickListener(
    val owner: VitalsAdapter2,
    val item: ScheduleEntry,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        val item = this.item
        val owner = this.owner
        val action: Int = mode
        when (action) {
            0 -> {
                val listener = owner.itemListener
                if (listener == null) {
                    return
                }
                val datasetId = item.id
                // The target is cast without a check, so a listener whose target is another type
                // throws ClassCastException here.
                val fragment = listener.target as VitalsDatasetsFragment
                val activity = fragment.vtActivity
                if (activity != null) {
                    val allDatasets = fragment.allDatasets
                        .filter { it.id == datasetId }

                    // When several datasets share the id, only the first in allDatasets order is
                    // opened.
                    if (allDatasets.isNotEmpty()) {
                        // currentPatient is asserted non-null here.
                        activity.showDatasetDetail(fragment.currentPatient!!, allDatasets[0])
                    } else {
                        ToastUtils.showToast(
                            activity,
                            fragment.getString(R.string.the_dataset_status_is_not_available)
                        )
                    }
                }
            }
            else -> {
                // This branch covers every mode other than 0.
                val listener = owner.itemListener ?: return
                val datasetId = item.id
                val fragment = listener.target as VitalsDatasetsFragment
                val activity = fragment.vtActivity
                if (activity != null) {
                    // The && short-circuits, so currentPatient!! is evaluated, and can throw, only
                    // after hasPermission returns true.
                    if (activity.hasPermission("DATASET_ADD") && activity.canEditPatient(fragment.currentPatient!!)) {

                        val allDatasets = fragment.allDatasets
                            .filter { it.id == datasetId }

                        if (allDatasets.isNotEmpty()) {
                            val allDataSetsScheduleEntry = allDatasets[0]
                            // The ?. chain yields null when any link is null, and null is not
                            // equal to true, so in that case the status screen is opened.
                            if (fragment.currentPatient?.item?.patient?.hasPhone() == true) {
                                val missingPhone = fragment.getString(R.string.missing_field_placeholder)
                                // The placeholder string is formatted with the phone field label,
                                // and the status screen is not opened.
                                ToastUtils.showToast(activity, String.format(missingPhone, fragment.getString(R.string.field_phone)))
                                return
                            }
                            activity.showDatasetStatus(fragment.currentPatient!!, allDataSetsScheduleEntry)
                            return

                        } else {
                            ToastUtils.showToast(
                                activity,
                                fragment.getString(R.string.the_dataset_status_is_not_available)
                            )
                            return
                        }
                    } else {
                        // Reached when either the permission check or the patient edit check
                        // fails.
                        ToastUtils.showToast(activity, fragment.getString(R.string.you_don_t_have_permission))
                    }
                }
            }
        }
    }
}
