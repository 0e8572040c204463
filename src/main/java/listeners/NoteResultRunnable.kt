package listeners

import app.diary2.DiaryNoteCallback
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.commonlib.exception.CodedError

/**
 * Hands a note answer that [activity] received to its visible diary screens on the main thread;
 * [kind] names the answer: 0 added, 1 edited, 2 deleted, any other relevance changed.
 */
class NoteResultRunnable(
    val activity: DRActivity,
    val patientID: String?,
    val dto: DiaryNoteDTO?,
    val error: CodedError?,
    val kind: Int,
) : Runnable {
    override fun run() {
        for (fragment in activity.fragments2) {
            if (fragment != null && fragment is DiaryNoteCallback && fragment.isVisible) {
                when (kind) {
                    0 -> fragment.onNoteAdded(patientID, dto, error)
                    1 -> fragment.onNoteEdited(patientID, dto, error)
                    2 -> fragment.onNoteDeleted(patientID, dto, error)
                    else -> fragment.onNoteRelevanceChanged(patientID, dto, error)
                }
            }
        }
    }
}
