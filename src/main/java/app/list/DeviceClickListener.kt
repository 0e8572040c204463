/*
 * Handles clicks on device list rows, with one listener class serving two actions chosen by which
 * constructor is used. The detach action checks the ATTACH_DETACH permission and shows a toast
 * when it is missing. Otherwise it asks for confirmation through the activity's connection helper,
 * passing a TaskDispatcher of kind 17 that carries the fragment and the device. The details action
 * shows the fragment's wait loader, stores a non-cancelable DeviceDetailsDialogFragment on the
 * fragment with the fragment as its listener, and requests a device snapshot for the selected
 * patient. Both actions read the fragment from the adapter at click time and only log a warning
 * when it is null.
 */
package app.list

import android.view.View
import app.archive.Logger2
import app.ui.dispatch.DeviceInfo
import app.ui.dispatch.TaskDispatcher
import app.ui.util.ToastUtils
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.R
import identity.ui.DeviceDetailsDialogFragment

class DeviceClickListener2 : View.OnClickListener {
    val adapter: DeviceListAdapter
    val item: DeviceInfo
    /**
     * Set only by the constructors: 0 means detach and 1 means details, and onClick treats any
     * value other than 0 as details.
     */
    val mode: Int

    // Click on the action container: detach the device
    constructor(adapter: DeviceListAdapter, position: Int, item: DeviceInfo) {
        this.adapter = adapter
        this.item = item
        mode = 0
    }

    // Click on the whole row: open the device details
    constructor(adapter: DeviceListAdapter, item: DeviceInfo) {
        this.adapter = adapter
        this.item = item
        mode = 1
    }

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // The fragment is read from the adapter on each click, not at construction, so a
                // fragment assigned after the row was bound is still used.
                val fragment = adapter.fragment
                if (fragment != null) {
                    Logger2.verbose(fragment.logTag,
                        "onClick: AssignedDevices: detach device=$item")
                    if (!fragment.idActivity.isOperationAllowed("ATTACH_DETACH")) {
                        val errMsg = fragment.getString(R.string.msg_no_permission_action)
                        ToastUtils.showToast(fragment.idActivity, errMsg)
                    } else {
                        val format = fragment.getString(R.string.hs_detach_device2)
                        val serial = item.serial
                        // Throws if the fragment has no selectedPatient, since the confirmation text
                        // needs the patient name.
                        val patientName = fragment.selectedPatient!!.patient.fullName
                        // The format receives the serial first and the patient name second, so the
                        // string resource must take its arguments in that order.
                        val hsm = String.format(format, serial, patientName)
                        val activity: BaseActivity? = fragment.idActivity
                        if (activity != null) {
                            activity.connectionHelper.showConfirmation(
                                hsm, TaskDispatcher(17, fragment, item))
                        }
                    }
                } else {
                    Logger2.warn(
                        "h", "onBindViewHolder: WARN: no listener attached to the event!")
                }
            }
            else -> {
                val fragment = adapter.fragment
                if (fragment != null) {
                    fragment.waitDataLoader.visibility = View.VISIBLE
                    // The dialog is built, stored on the fragment and wired to it as listener
                    // here, but this method does not show it.
                    val dialog = DeviceDetailsDialogFragment(fragment.idActivity, item)
                    fragment.deviceDialog = dialog
                    dialog.mListener = fragment
                    dialog.setCancelable(false)
                    // A null selectedPatient throws here, after the dialog has already been
                    // stored.
                    fragment.idActivity.module?.requestDeviceSnapshot(item.flag, fragment.selectedPatient!!.patient
                        .id.toInt())
                } else {
                    Logger2.warn("h", "onBindViewHolder: WARN: no listener attached to the event!")
                }
            }
        }
    }
}
