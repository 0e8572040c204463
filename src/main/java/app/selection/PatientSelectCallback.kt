package app.selection

import app.dialog.ConfirmCallback
import app.mypatients.PatientSearchFragment
import app.vitals.datasets.CallbackDispatcher
import com.dorsaza.commonlib.exception.UMSError
import core.DomainItem

/**
 * Answers the dialog that asks whether to select a patient found by the my-patients search; on
 * confirmation it becomes the patient selected for the modules.
 */
class PatientSelectCallback(val dispatcher: CallbackDispatcher, val item: DomainItem) : ConfirmCallback {

    override fun onConfirm() {
        val fragment = dispatcher.target as PatientSearchFragment
        fragment.activity?.selectPatient(item)
    }

    override fun onError(error: UMSError) {
    }
}
