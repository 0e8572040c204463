package app.online.ui

import android.content.DialogInterface

/**
 * Dismiss listener of the dialogs that an online widget opens: with [kind] 0 the closed dialog is
 * the share dialog, and the captured chart image is dropped; with kind 1 it is the parameter list
 * of a chart point, and the fragment may open one again.
 */
class WidgetDismissListener(val fragment: OnlineWidgetsFragment, val kind: Int) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        when (kind) {
            0 -> fragment.chartBitmap = null
            1 -> fragment.isDialogShown = false
        }
    }
}
