/*
 * Handles clicks on the device monitor dialog, with one listener per control and the integer
 * action choosing the behaviour. Cancel and confirm both tell the owner activity the dialog closed
 * and dismiss it, but only confirm hands a ParameterBinding to the dialog's listener. The other
 * actions change which list and buttons are shown without closing the dialog.
 */
package app.zentalin.ui

import android.view.View
import android.widget.TextView
import app.alarm.rule.ParameterBinding
import app.archive.Logger2
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import com.dorsaza.commonlib.exception.UMSError

// Actions:
// 0 - Cancel
// 1 - Click the cancel view
// 2 - Confirm
// 3 - Edit parameter
// 4 - Show drivers configurations
// other - Hide drivers configurations
class DialogActionListener(private val dialog: DeviceMonitorDialog, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // Cancellation reaches the caller through onError with the USER_CANCEL code, while
                // confirming reaches it through onSuccess.
                dialog.listener?.onError(UMSError("USER_CANCEL"))
                (dialog.ownerActivity as CCActivity).onDialogClosed()
                dialog.dismiss()
            }

            // Delegates to the cancel view's own click handler, so those steps are not repeated
            // here.
            1 -> {
                // Behaves like a click on the cancel view
                dialog.cancelView.performClick()
            }

            2 -> {
                // The edited text is stored before the log and the check below, so both see the
                // new value; a null cdssParam skips this and the check.
                dialog.cdssParam?.apply {
                    // Update fieldConfig's parameter with the value entered on the view
                    value = dialog.findViewById<TextView>(R.id.dialog_device_monitor_edit_value).text.toString()
                }

                Logger2.verbose(dialog.logTag, String.format("confirmView::onSuccess: listener: %s", dialog.listener?.javaClass?.simpleName))
                Logger2.info(
                    dialog.logTag,
                    String.format("confirmView::onSuccess: parameter: %s", dialog.cdssParam)
                )

                // Example: an entry of "$5" or "'abc" stops here and the dialog stays open, while
                // "5" goes on to close it.
                dialog.cdssParam?.apply {
                    // Values starting with ' or $ are rejected
                    if (value!!.startsWith("'") || value!!.startsWith("$")) {
                        // Show the warning and do not close the dialog
                        if (dialog.warnView.visibility != View.VISIBLE) {
                            dialog.warnView.visibility = View.VISIBLE
                            // Posted only when the warning was hidden, so repeated confirms while
                            // it shows queue no extra tasks; action 0 hides the warning after 3000
                            // ms.
                            dialog.warnView.postDelayed(DialogDelayedTask(dialog, 0), 3000)
                        }

                        return
                    }
                }

                (dialog.ownerActivity as CCActivity).onDialogClosed()
                // The dialog is dismissed before onSuccess runs; with a null cdssParam it closes
                // without any listener call.
                dialog.dismiss()

                dialog.cdssParam?.apply {
                    dialog.listener?.onSuccess(ParameterBinding(dialog.cdssDevice, dialog.deviceInfo, this, dialog.operator))
                }
            }

            3 -> {
                Logger2.verbose(dialog.logTag, "USER_EDIT_PARAMETER")
                // Without Bluetooth permission only a toast is shown and the layout stays
                // unchanged.
                if (!dialog.activity.isBluetoothPermissionGranted()) {
                    ToastUtils.showToast(dialog.activity, dialog.context.getString(R.string.alarm_bluetooth_permission_is_not_granted))
                    return
                }

                // Show the Drivers Configurations button, hide the remove and add views
                dialog.findViewById<View>(R.id.dialog_device_monitor_show_drivers_configurations).visibility = View.VISIBLE
                dialog.findViewById<View>(R.id.dialog_device_monitor_remove).visibility = View.GONE
                dialog.findViewById<View>(R.id.dialog_device_monitor_add).visibility = View.GONE

                dialog.updateInputVisibility()
            }

            4 -> {
                Logger2.debug(dialog.logTag, "SHOW_DRIVERS_CONFIGURATIONS")
                // The same RecyclerView switches between device entries and driver configurations
                // by swapping adapters; the else branch swaps back.
                dialog.devicesRecyclerView.adapter = dialog.driverConfigurationsAdapter
                dialog.hideDriverConfigView.visibility = View.VISIBLE
                dialog.showDriverConfigView.visibility = View.GONE

                if (dialog.driverConfigurationsAdapter.itemCount > 0) {
                    dialog.hideLoader()
                } else {
                    dialog.showEmptyState()
                }
            }

            else -> {
                Logger2.debug(dialog.logTag, "HIDE_DRIVERS_CONFIGURATIONS")
                dialog.devicesRecyclerView.adapter = dialog.devicesAdapter
                dialog.hideDriverConfigView.visibility = View.GONE
                dialog.showDriverConfigView.visibility = View.VISIBLE

                if (dialog.devicesAdapter.itemCount > 0) {
                    dialog.hideLoader()
                } else {
                    dialog.showEmptyState()
                }
            }
        }
    }
}
