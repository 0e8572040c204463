package diaryapi

import app.diary.DiaryUserStore
import com.dorsaza.commonlib.exception.CodedError
import functions.Function2
import java.io.InputStream

/**
 * Hands a downloaded note media stream for [patientID] and [mediaID] to the diary module that
 * [service] reports to: the full file for kind 4, the thumbnail for the other kinds.
 */
class MediaResponseHandler(
    @JvmField val service: DiaryUserStore,
    @JvmField val patientID: String?,
    @JvmField val mediaID: String,
    @JvmField val kind: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(a: Any?, b: Any?): Any? {
        val module = service.listener ?: return null
        if (kind == 4) {
            module.onDownloadPatientNoteMedia(patientID, mediaID, a as InputStream?, b as CodedError?)
        } else {
            module.onDownloadPatientNoteMediaThumb(patientID, mediaID, a as InputStream?, b as CodedError?)
        }
        return Unit
    }
}
