/*
 * Handles clicks in a PatientConfirmDialog by passing the bed id of the dialog's item to its
 * ResultCallback, through onSuccess for action 0 and onError otherwise, then dismissing the
 * dialog.
 */
package app.cynelio.listeners

import android.view.View
import core.DomainItemContainer

class PatientActionListener(val owner: PatientConfirmDialog, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                val listener = owner.listener as ResultCallback?
                listener?.onSuccess((owner.patientOrField as DomainItemContainer).item.bed.id)
                owner.dismiss()
            }
            else -> {
                val listener = owner.listener as ResultCallback?
                listener?.onError((owner.patientOrField as DomainItemContainer).item.bed.id)
                owner.dismiss()
            }
        }
    }
}
