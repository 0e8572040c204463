package app.online.ui

import android.content.DialogInterface

/**
 * Dismiss listener of the validation dialog of an online widget: with [kind] 1, the fragment may
 * open one again once the dialog is closed.
 */
class WidgetDialogDismissListener(val fragment: OnlineWidgetsFragment2, val kind: Int) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        when (kind) {
            1 -> fragment.onServiceBound = false
        }
    }
}
