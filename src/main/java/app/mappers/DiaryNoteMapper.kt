package app.mappers

import app.diary.model2.DiaryNote
import app.diary.model2.DiaryTag
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryAuthorDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteCategoryDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteTagDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectDTO
import org.json.JSONObject

/**
 * Turns a diary note into the form the diary web service takes, and reads JSON settings.
 */
object DiaryNoteMapper {

    /**
     * The note as the web service takes it, written by the user [userID] ([userAbbrev]). A note
     * not yet saved goes without an id; times are sent only when set; its link is written back as
     * provider://path?query.
     */
    @JvmStatic
    fun toDTO(note: DiaryNote, userID: String?, userAbbrev: String?): DiaryNoteDTO {
        val dto = DiaryNoteDTO()
        dto.ID = if (note.id == DiaryNote.UNSET) null else note.id
        dto.Status = note.status.value
        dto.Text = note.content
        dto.Relevant = note.relevant
        dto.Signature = note.signature
        dto.Link = note.reminder?.let { it.provider + "://" + it.path + (if (it.query.isEmpty()) "" else "?" + it.query) }
        dto.Author = DiaryAuthorDTO(userID, userAbbrev)
        note.owner?.let { category ->
            dto.Category = DiaryNoteCategoryDTO(category.id, category.order, category.name, category.color)
        }
        note.patient?.let { subject ->
            dto.Subject = DiarySubjectDTO(subject.id, subject.text, null, subject.index)
        }
        dto.Media = note.media.mapNotNull { it.media }
        dto.Tags = note.tags.filterIsInstance<DiaryTag>().map { DiaryNoteTagDTO(it.id, it.label, it.color, it.sortOrder) }
        if (note.creationTime > 0) dto.CreationTimestamp = note.creationTime
        if (note.clinicalTime > 0) dto.ClinicalTimestamp = note.clinicalTime
        if (note.editTime > 0) dto.EditedTimestamp = note.editTime
        return dto
    }

    @JvmStatic
    fun toJsonObject(json: String?): JSONObject = JSONObject(json ?: "{}")
}
