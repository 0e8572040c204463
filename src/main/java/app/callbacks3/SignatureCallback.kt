package app.callbacks3

import app.archive.Logger2
import app.dialog.ResultCallback
import app.diary.ui.DiaryNoteFragment2
import com.dorsaza.commonlib.exception.UMSError

/**
 * Receives the signature typed in the note's signature dialog (kind 11) and puts it on the note
 * being edited.
 */
class SignatureCallback(
    val kind: Int,
    val target: DiaryNoteFragment2
) : ResultCallback {

    override fun onSuccess(value: Any?) {
        Logger2.debug(target.logTag, String.format("showNoteSignatureDialog::onSuccess: kind=%d, %s", kind, value))
        val signature = value as String? ?: ""
        target.note?.signature = signature
        target.signatureTextView.text = signature
        target.isNoteEdited = true
        target.updateValidationButtons()
    }

    override fun onError(error: UMSError?) {
        Logger2.debug(target.logTag, String.format("showNoteSignatureDialog::onFailure: %s", error))
    }
}
