package app.diary.dialogs

import android.view.View
import app.archive.Logger2

/**
 * One listener class serves every button of DeleteReasonDialog; type selects the action and takes
 * a value from the companion constants.
 */
class DeleteReasonClickListener(
    private val dialog: DeleteReasonDialog,
    private val type: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val g = dialog
        when (type) {

            DismissDialog -> {
                g.dismiss()
            }

            ConfirmButton -> {
                Logger2.verbose(g.tag, String.format("confirmButton::onClick: listener: %s", g.deleteListener))
                val reasonEditText = g.newDeleteReasonEditText
                val reason = reasonEditText.text.toString()
                // An empty required reason shows the error and keeps the dialog open. Only isEmpty
                // is checked, so whitespace-only text is accepted.
                if (g.reasonRequired && reason.isEmpty()) {
                    g.errorEmptyReason.visibility = (View.VISIBLE)
                } else {
                    // With no listener set, the dialog still closes and the typed reason is
                    // dropped.
                    g.deleteListener?.onSuccess(reason)
                    g.dismiss()
                }
            }

            AddNewButton -> {
                g.addNewContainer.visibility = (View.VISIBLE)
                g.recyclerView.visibility = (View.GONE)
                // Cleared so text from an earlier visit to the input mode does not carry over.
                g.newDeleteReasonEditText.setText("")
                g.newDeleteReasonEditText.requestFocus()
                g.confirmButtonContainer.visibility = (View.VISIBLE)
                g.addNewButtonContainer.visibility = (View.GONE)
                g.backButtonContainer.visibility = (View.VISIBLE)
            }

            else -> {
                // BackButton and any unlisted type return to list mode and hide the empty-reason
                // error.
                g.addNewContainer.visibility = (View.GONE)
                g.recyclerView.visibility = (View.VISIBLE)
                g.newDeleteReasonEditText.setText("")
                g.confirmButtonContainer.visibility = (View.GONE)
                g.addNewButtonContainer.visibility = (View.VISIBLE)
                g.backButtonContainer.visibility = (View.GONE)
                g.errorEmptyReason.visibility = (View.GONE)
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
