package app.online.ui

import android.content.DialogInterface

/**
 * Dismiss listener of the dialogs that an online widget opens: with [kind] 1, the closed dialog is
 * the parameter list of a chart point, and the fragment may open one again.
 */
class WidgetDismissListener(val fragment: OnlineWidgetsFragment, val kind: Int) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        when (kind) {
            1 -> fragment.isDialogShown = false
        }
    }
}
