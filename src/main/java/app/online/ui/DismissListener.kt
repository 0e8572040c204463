package app.online.ui

import android.content.DialogInterface

/**
 * Dismiss listener of the dialogs that the microbiology page opens: with [kind] 0 the closed dialog
 * is the details of a specimen, and the fragment may open one again; with kind 1 it is the share
 * dialog, and the captured image is dropped.
 */
class DismissListener(val fragment: MicrobiologyFragment, val kind: Int) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        when (kind) {
            0 -> fragment.isDialogShown = false
            1 -> fragment.headerBitmap = null
        }
    }
}
