package app.diary.ui

import app.archive.Logger2
import app.dialog.ConfirmCallback
import com.dorsaza.commonlib.exception.UMSError

/**
 * Closes the note screen once the user has acknowledged a message about it.
 */
class NoteNavigationCallback(
    val owner: DiaryNoteFragment2,
    val mode: Int
) : ConfirmCallback {

    override fun onConfirm() {
        Logger2.verbose(owner.logTag, "NoteNavigationCallback::onConfirm: mode=%d".format(mode))
        owner.diaryActivity?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun onError(error: UMSError?) {}
}
