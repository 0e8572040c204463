package app.online.ui

import android.content.DialogInterface

/**
 * Dismiss listener of the value dialogs of a laboratory page: once the dialog is closed, a click
 * on the page may open one again.
 */
class OnlineDismissListener(val fragment: LaboratoryPageFragment, val kind: Int) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        fragment.dialogShown = false
    }
}
