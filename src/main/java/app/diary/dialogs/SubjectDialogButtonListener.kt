/*
 * Handles SubjectSelectionDialog's cancel button (code 0) and confirm button (any other code).
 * Both call removeOnChangeSubscriber with the changeListener that onCreate registered, then
 * dismiss the dialog.
 */
package app.diary.dialogs

import android.view.View
import app.archive.Logger2
import com.dorsaza.commonlib.exception.UMSError

class SubjectDialogButtonListener(val dialog: SubjectSelectionDialog, val action: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                dialog.listener?.onError(UMSError("USER_CANCEL"))
                dialog.activity.drPreferences.removeOnChangeSubscriber(dialog.changeListener)
                dialog.dismiss()
            }
            else -> {
                Logger2.verbose(dialog.tag, String.format("confirmButton::onClick: listener: %s", dialog.listener))
                dialog.activity.drPreferences.removeOnChangeSubscriber(dialog.changeListener)
                // Passes the EditText's Editable as is, so an empty field still produces onSuccess
                // with empty text.
                dialog.listener?.onSuccess(dialog.newSubjectEditText.text)
                dialog.dismiss()
            }
        }
    } // onClick()

} // SubjectDialogButtonListener
