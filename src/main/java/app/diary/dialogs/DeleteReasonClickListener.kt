/*
 * Turns clicks on the delete-reason dialog's buttons into one of four actions, picked by the type
 * code given at construction: closing the dialog, confirming the typed reason, opening the
 * free-text entry panel, or going back to the list. It reads and changes the dialog's views
 * directly. Those views are lateinit, so the dialog must have run onCreate before any click
 * arrives.
 */
package app.diary.dialogs

import android.view.View
import app.archive.Logger2

class DeleteReasonClickListener(
    private val dialog: DeleteReasonDialog,
    private val type: Int,
) : View.OnClickListener {

    /**
     * Any code other than 0, 1 or 2 falls to the else branch, and that includes BackButton.
     */
    override fun onClick(v: View?) {
        when (type) {

            DismissDialog -> {
                dialog.dismiss()
            }

            ConfirmButton -> {
                Logger2.verbose(dialog.tag, String.format("confirmButton::onClick: listener: %s", dialog.deleteListener))
                val reasonEditText = dialog.newDeleteReasonEditText
                val reason = reasonEditText.text.toString()
                // The text is not trimmed, so a reason made only of spaces counts as filled in.
                // When no reason is required, an empty string is passed on.
                if (dialog.reasonRequired && reason.isEmpty()) {
                    dialog.errorEmptyReason.visibility = (View.VISIBLE)
                } else {
                    // If no deleteListener was set, the dialog still closes, but nothing is
                    // reported.
                    dialog.deleteListener?.onSuccess(reason)
                    dialog.dismiss()
                }
            }

            AddNewButton -> {
                dialog.addNewContainer.visibility = (View.VISIBLE)
                dialog.recyclerView.visibility = (View.GONE)
                dialog.newDeleteReasonEditText.setText("")
                dialog.newDeleteReasonEditText.requestFocus()
                dialog.confirmButtonContainer.visibility = (View.VISIBLE)
                dialog.addNewButtonContainer.visibility = (View.GONE)
                dialog.backButtonContainer.visibility = (View.VISIBLE)
            }

            else -> {
                // This mirrors the AddNewButton branch, and it also hides the empty-reason error
                // so it doesn't reappear on the next entry.
                dialog.addNewContainer.visibility = (View.GONE)
                dialog.recyclerView.visibility = (View.VISIBLE)
                dialog.newDeleteReasonEditText.setText("")
                dialog.confirmButtonContainer.visibility = (View.GONE)
                dialog.addNewButtonContainer.visibility = (View.VISIBLE)
                dialog.backButtonContainer.visibility = (View.GONE)
                dialog.errorEmptyReason.visibility = (View.GONE)
            }

        }
    }

    companion object {
        const val DismissDialog = 0
        const val ConfirmButton = 1
        const val AddNewButton = 2
        const val BackButton = 3
    }

}
