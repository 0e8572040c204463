package listeners

import app.diary2.DiaryNoteCallback
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.commonlib.exception.CodedError

/**
 * Hands the answer to a phrase removal that [activity] received to its visible diary screens on the
 * main thread; [kind] 0 is a subject phrase, any other a category phrase.
 */
class PhraseResultRunnable(
    val activity: DRActivity,
    val patientID: String?,
    val phraseID: String?,
    val error: CodedError?,
    val kind: Int,
) : Runnable {
    override fun run() {
        for (fragment in activity.fragments2) {
            if (fragment != null && fragment is DiaryNoteCallback && fragment.isVisible) {
                if (kind == 0) {
                    fragment.onNoteCancelled(patientID, phraseID, error)
                } else {
                    fragment.onNoteDiscarded(patientID, phraseID, error)
                }
            }
        }
    }
}
