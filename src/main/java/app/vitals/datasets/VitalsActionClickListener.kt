/*
 * Handles taps for one of three fragment actions, chosen by mode. Mode 0 reloads the patient's
 * datasets. Mode 1 guards dataset adding with permission and patient checks. Any other mode opens
 * a help link built from the dataset note.
 */
package app.vitals.datasets

import android.view.View
import app.archive.Logger2
import common.ToastUtils

class VitalsActionClickListener(
    private val owner: VitalsHistoryFragment,
    private val mode: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (mode) {
            // Hides the empty state before asking the activity for the current patient's datasets.
            0 -> {
                owner.hideEmptyState()
                val vtActivity1 = owner.vtActivity
                if (vtActivity1 != null) {
                    vtActivity1.requestPatientDatasets(owner.currentPatient!!.patientId)
                }
            }
            1 -> {
                Logger2.debug("o", "onCreateView::addDatasetFab::onClick")
                val activity = owner.vtActivity
                if (activity != null) {
                    // A missing activity, a missing DATASET_ADD permission or a patient that
                    // cannot be edited all fall through to the toast at the end of this branch.
                    if (activity.hasPermission("DATASET_ADD")) {
                        val activity2 = owner.vtActivity
                        if (activity2 != null) {
                            val patient1 = owner.currentPatient!!
                            if (activity2.canEditPatient(patient1)) {
                                val container2 = owner.currentPatient
                                if (container2 != null) {
                                    val domainItem = container2.`item`
                                    if (domainItem != null) {
                                        val patientData = domainItem.patient
                                        // A patient with a phone gets a toast formatted from two
                                        // string resources instead of the status screen; the
                                        // return also skips the final toast, even when no activity
                                        // is left to show it.
                                        if (patientData != null && patientData.hasPhone()) {
                                            val vtActivity1 = owner.vtActivity
                                            if (vtActivity1 != null) {
                                                val string1 = owner.getString(2131951908)
                                                val string2 = owner.getString(2131952500)
                                                val format1 = String.format(string1, string2)
                                                ToastUtils.showToast(vtActivity1, format1)
                                            }
                                            return
                                        }
                                    }
                                }
                                // Reached when the patient container, its item or its patient data
                                // is null, or when the patient has no phone.
                                val vtActivity1 = owner.vtActivity
                                if (vtActivity1 != null) {
                                    vtActivity1.showDatasetStatus(owner.currentPatient!!, owner.dataset)
                                }
                                // This return keeps the toast below from appearing after the
                                // status screen was opened.
                                return
                            }
                        }
                    }
                }
                val vtActivity1 = owner.vtActivity
                if (vtActivity1 != null) {
                    ToastUtils.showToast(vtActivity1, owner.getString(2131952728))
                }
            }
            else -> {
                // Any mode other than 0 or 1 lands here.
                val vtActivity1 = owner.vtActivity
                if (vtActivity1 != null) {
                    val schedule = owner.dataset
                    // A null dataset or a null note passes an empty string to openDatasetHelpLink.
                    val container = schedule?.note ?: ""
                    vtActivity1.openDatasetHelpLink(container)
                }
            }
        }
    }
}
