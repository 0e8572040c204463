/*
 * Handles the back key for two dialog fragments, chosen by kind. Kind 0 treats the fragment as a
 * DeviceDetailsDialogFragment, cancels its refresh and clock callbacks, and closes it through its
 * listener. Any other kind treats it as an IdResponseDialogFragment and dismisses it.
 */
package identity.ui

import android.content.DialogInterface
import android.view.KeyEvent
import androidx.fragment.app.DialogFragment
import app.archive.Logger2

/**
 * The kind given here must match the fragment's real class, or the cast in onKey throws
 * ClassCastException.
 */
class DialogKeyListener(fragment: DialogFragment, kind: Int) : DialogInterface.OnKeyListener {

    val fragment: DialogFragment
    val kind: Int

    init {
        this.fragment = fragment
        this.kind = kind
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Back key events are consumed on both key down and key up; closing happens on key down
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back key event arriving with a null event throws at the !! operator.
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                when (this.kind) {
                    0 -> {
                        val detailsDialog = this.fragment as DeviceDetailsDialogFragment
                        Logger2.debug(detailsDialog.logTag, "close IDDialogFragment")
                        detailsDialog.handler.removeCallbacks(detailsDialog.refreshTask)
                        detailsDialog.timeHandler.removeCallbacks(detailsDialog.timeTask)
                        detailsDialog.mListener!!.closeDialog()
                    }

                    else -> {
                        val responseDialog = this.fragment as IdResponseDialogFragment
                        Logger2.debug(responseDialog.logTag, "close IDDialogResponseFragment")
                        responseDialog.dismiss()
                    }
                }
            }
            // Returning true for both the down and up events of the back key keeps the dialog's
            // default back handling from also running. Other keys return false and are left to the
            // dialog.
            true
        } else false
    }
}
