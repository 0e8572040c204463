/*
 * Handles the two buttons of the device details dialog, chosen by kind. Kind 0 cancels the
 * dialog's pending refresh and clock callbacks and then closes it through its listener. Any other
 * kind hides the parameter list, the empty-list alert and the refresh button, cancels the pending
 * refresh, and requests a new device snapshot for the selected patient.
 */
package identity.ui

import android.view.View
import android.view.View.OnClickListener
import app.archive.Logger2

class DialogButtonListener(target: DeviceDetailsDialogFragment, kind: Int) :
    OnClickListener {

    val target: DeviceDetailsDialogFragment
    val kind: Int

    init {
        this.target = target
        this.kind = kind
    }

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                Logger2.debug(this.target.logTag, "close IDDialogFragment")
                // Both callbacks are removed before closing, so neither posted runnable runs
                // against a closed dialog.
                this.target.handler.removeCallbacks(this.target.refreshTask)
                this.target.timeHandler.removeCallbacks(this.target.timeTask)
                this.target.mListener!!.closeDialog()
            }

            else -> {
                Logger2.debug(this.target.logTag, "refresh IDDialogFragment")
                this.target.paramsRecycler.visibility = View.GONE
                this.target.noDeviceParamsAlert.visibility = View.GONE
                this.target.refreshParamsButton.visibility = View.GONE
                // The pending refresh is dropped while a fresh snapshot is requested.
                this.target.handler.removeCallbacks(this.target.refreshTask)
                val holder: DeviceListFragment = this.target.mListener!!
                val device = this.target.device
                val module = holder.idActivity!!.module!!
                val deviceId = device.flag
                val item = holder.selectedPatient
                // patient.id is a String parsed to Int. A non-numeric id throws
                // NumberFormatException, and a null selected patient, activity or module throws at
                // the !! operators.
                module.requestDeviceSnapshot(deviceId, Integer.parseInt(item!!.patient.id))
            }
        }
    }
}
