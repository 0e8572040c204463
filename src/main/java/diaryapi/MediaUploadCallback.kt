package diaryapi

import app.diary.DiaryUserStore
import app.diary.model2.DiaryMedia
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMediaDTO
import com.dorsaza.commonlib.exception.CodedError
import functions.Function2
import java.io.File

/**
 * Hands the answer to the upload of [file], the attachment [media] of a note of [patientID], to the
 * diary module that [service] reports to.
 */
class MediaUploadCallback(
    @JvmField val service: DiaryUserStore,
    @JvmField val file: File,
    @JvmField val patientID: String?,
    @JvmField val media: DiaryMedia,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(a: Any?, b: Any?): Any? {
        service.listener?.onUploadPatientNoteMedia(patientID, file, media, a as DiaryMediaDTO?, b as CodedError?)
        return null
    }
}
