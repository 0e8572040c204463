package app.diary

import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryCategoryPhraseDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySnapshotDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectPhraseDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryTemplateDTO
import com.dorsaza.commonlib.exception.CodedError
import functions.Function2

/**
 * Hands the answer of one diary web-service request for [patientID] to the diary module that
 * [service] reports to; [kind] names the request. [extra] is the snapshot id for kinds 3 and 10.
 */
class NoteRequestCallback(
    @JvmField val service: DiaryUserStore,
    @JvmField val patientID: String,
    @JvmField val extra: Any?,
    @JvmField val kind: Int,
) : Function2<Any?, Any?, Any?> {

    constructor(service: DiaryUserStore, patientID: String, kind: Int) : this(service, patientID, null, kind)

    override fun invoke(a: Any?, b: Any?): Any? {
        val error = b as CodedError?
        val module = service.listener ?: return null
        when (kind) {
            0 -> module.onSetPatientNoteRelevant(patientID, a as DiaryNoteDTO?, error)
            1 -> module.onAddPhraseForCategory(patientID, a as DiaryCategoryPhraseDTO?, error)
            2 -> module.onAddPhraseForSubject(patientID, a as DiarySubjectPhraseDTO?, error)
            3 -> module.onGetPatientNotes(patientID, extra as String?, a as DiarySnapshotDTO?, error)
            5 -> module.onCreatePatientDiarySnapshot(patientID, a as DiaryMetadataDTO?, error)
            6 -> module.onEditPatientNote(patientID, a as DiaryNoteDTO?, error)
            7 -> module.onAddPatientNote(patientID, a as DiaryNoteDTO?, error)
            8 -> module.onGetPatientCategoriesAndTagsConfig(patientID, a as DiaryConfigDTO?, error)
            9 -> module.onDeletePatientNote(patientID, a as DiaryNoteDTO?, error)
            10 -> module.onGetPatientDiarySnapshot(patientID, extra as String?, a as DiaryMetadataDTO?, error)
            else -> module.onCreateTemplateForSubject(patientID, a as DiaryTemplateDTO?, error)
        }
        return null
    }
}
