/*
 * Handles the two confirmations of a diary note screen. Mode 0 covers leaving the note; other
 * modes handle the result of fetching the diary configuration, after which a file attachment held
 * back until then is applied.
 */
package app.diary2

import app.archive.Logger2
import app.dialog.ConfirmCallback
import app.diary.ui.NoteNavigationCallback
import app.diary.ui.DiaryNoteFragment2
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.commonlib.exception.UMSError

class DiaryConfigCallback(
    val owner: DiaryNoteFragment2,
    val activity: DRActivity,
    val mode: Int
) : ConfirmCallback {

    private fun handleError(e: UMSError?) {}

    override fun onError(e: UMSError?) {
        when (mode) {
            0 -> {
                return
            }
            else -> {
                Logger2.warn(owner.logTag, "onServiceBound::fetchDiaryConfiguration::onFailure")
                // On fetch failure the user gets an OK dialog whose NoteNavigationCallback has
                // mode 1.
                activity.connectionHelper?.showOkDialog(
                    owner.getString(R.string.msg_fetch_diary_config_error),
                    NoteNavigationCallback(owner, 1)
                )
                return
            }
        }
    }

    override fun onConfirm() {
        when (mode) {
            0 -> {
                // Cleared before the back press, so the note is no longer treated as edited while
                // leaving.
                owner.isNoteEdited = false
                activity.onBackPressedDispatcher.onBackPressed()
                return
            }
            else -> {
                Logger2.verbose(owner.logTag, "onServiceBound::fetchDiaryConfiguration::onSuccess")
                // drModule and the owner's patient must be set here, since !! throws otherwise.
                val drModule = activity.drModule!!
                owner.diaryConfig = drModule.getPatientConfig(owner.patient!!.patientId)
                // A file picked before the configuration arrived waits in pendingFileResult. It is
                // applied once, then cleared, and the note is marked edited.
                val fileResult = owner.pendingFileResult
                if (fileResult != null) {
                    Logger2.verbose(owner.logTag, "onServiceBound: file attach found")
                    owner.onFileSuccess(fileResult)
                    owner.pendingFileResult = null
                    owner.isNoteEdited = true
                }
                return
            }
        }
    }
}
