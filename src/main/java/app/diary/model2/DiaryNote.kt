package app.diary.model2

import app.archive.Logger2
import app.ui.util2.DateUtils2
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryAuthorDTO
import state.MediaTypeResolver

/**
 * Plain text entity that models all data of a patient's diary entry.
 */
class DiaryNote : DiaryEntry() {

    val logTag = DiaryNote::class.java.simpleName

    // UNSET value, used to say that no entry was selected
    companion object {
        const val UNSET = 0
    }

    // Unique note id or UNSET
    var id: Int = UNSET

    // Date_time of note creation or -1
    var creationTime: Long = -1

    // Date_time of the latest note update or -1
    var editTime: Long = -1

    // Clinical date_time of the note or -1
    var clinicalTime: Long = -1

    // Date_time of the note synchronization or -1
    var syncTime: Long = -1

    // Note content: the entry's text, which the server's notes, the subject's template and the editor fill
    var content: String
        get() = text
        set(value) { text = value }

    // User that has done the last note modification
    var author2: DiaryAuthorDTO? = null

    // If the entry is locked or not
    var locked2: Boolean = false

    // If has been updated on the cloud
    var synced2: Boolean = false

    // Flag that tells if the note is relevant or not
    var relevant: Boolean = false

    var authorAbbrev: String = ""

    var signature: String = ""

    // The note type as the server numbers it
    var type: Int = 0

    var readOnly: Boolean = false

    var deletedTime: Long = 0

    var deletedBy: DiaryAuthorDTO? = null

    var deleteReason: String = ""

    // A row that only shows the date of the notes after it
    var isDateHeader: Boolean = false

    // Check if the diff between the time creation and time edition is > than a certain amount of minutes
    override fun hasTimeDifference(diff: Long): Boolean {
        // Falls back to clinicalTime when editTime is unset (-1 or 0). Times are epoch
        // milliseconds, as the /1000 before formatting shows.
        val dateUpdated = if (this.editTime > 0) this.editTime else this.clinicalTime
        val dateDiff = dateUpdated - this.creationTime
        // Strictly greater. With diff=5 the limit is 300000 ms: creation 1000000 and edit 1400000
        // give 400000, which is true. Exactly 300000 gives false.
        val difference = dateDiff > (diff * 60 * 1000)
        Logger2.verbose(this.logTag, String.format("hasTimeDifference: DEBUG: creationTime: %s. editTime: %s, clinicalTime: %s, diffMs: %s, ret=%s, minutes: %d, minutesMs: %d",
            DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", this.clinicalTime/1000), DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", this.editTime/1000), DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", this.creationTime/1000), dateDiff, difference, diff, (diff * 60 * 1000)
        ))
        return difference
    }

    /**
     * Needs a patient with a non-empty text, a valid owner, a positive creationTime, non-empty
     * content and a known status.
     */
    fun isValid(): Boolean  {
        return (this.patient != null && this.patient!!.text.isNotEmpty()
        && this.owner?.isValid() == true
        && this.creationTime > 0
        && this.content.isNotEmpty()
        && this.status != MediaTypeResolver.UNKNOWN)
    }

    /**
     * Calls isValid, so a note without an owner logs as not valid.
     */
    override fun toString(): String {
        return String.format("%s {id: %d, date: %s, isValid: %s, relevant: %s, draft: %s, deleted: %s, tags: %d, media: %d}",
            this.logTag, this.id, DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", this.creationTime/1000),
            this.isValid(), this.relevant, this.isDraft(), this.isDeleted(), this.tags.size, this.media.size)
    }
}
