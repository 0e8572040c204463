/*
 * Runs as a self-rescheduling task for the device details dialog. Kind 0 refreshes the last-update
 * text and reposts itself on timeHandler every 1000 ms. Any other kind shows the refresh button,
 * shows the parameter list only on API 26 or later with non-empty params, and reposts itself on
 * handler after refreshIntervalMs. Each loop keeps running until its callbacks are removed from
 * the matching handler.
 */
package identity.ui

import android.os.Build
import android.view.View

class RefreshRunnable(dialog: DeviceDetailsDialogFragment, kind: Int) : Runnable {

    val dialog: DeviceDetailsDialogFragment
    val kind: Int

    init {
        this.dialog = dialog
        this.kind = kind
    }

    override fun run() {
        when (this.kind) {
            0 -> {
                // Refreshes the last-update text once per second
                this.dialog.updateLastUpdateText()
                this.dialog.timeHandler.postDelayed(this, 1000L)
            }

            else -> {
                this.dialog.refreshParamsButton.visibility = View.VISIBLE
                // On older API levels, or with no params, the visibility of the list and the alert
                // is left unchanged.
                if (Build.VERSION.SDK_INT >= 26 && !this.dialog.deviceParams.isEmpty()) {
                    this.dialog.paramsRecycler.visibility = View.VISIBLE
                    this.dialog.noDeviceParamsAlert.visibility = View.GONE
                }
                this.dialog.handler.postDelayed(this, this.dialog.refreshIntervalMs)
            }
        }
    }
}
