/*
 * A Runnable posted by the device monitor dialog: action 0 collapses the warning view, and any
 * other value handles the end of device acquisition.
 */
package app.zentalin.ui

import app.archive.Logger2
import app.util.ToastUtils

// Actions:
// 0 - Hide the warning view
// other - Acquisition timeout: show the empty state if no devices were found
class DialogDelayedTask(private val dialog: DeviceMonitorDialog, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                try {
                    dialog.warnView.requestLayout()
                    // Exceptions thrown while collapsing are printed and do not leave the posted
                    // task.
                    ToastUtils.collapse(dialog.warnView, 500)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {
                Logger2.info(
                    dialog.logTag,
                    String.format("addAcquisitionDataTimeout::Timeout reached. devices=%s", dialog.devices))
                // The empty state replaces the loader only when no devices arrived and loading is
                // still set, so an existing list is kept.
                if (dialog.devices.isEmpty() && dialog.loading) {
                    dialog.hideLoader()
                    dialog.showEmptyState()
                }
            }
        }
    }
}
