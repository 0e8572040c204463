package app.diary.model2

import android.content.Intent
import app.version3.DeepLinkParser
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryAuthorDTO
import state.MediaTypeResolver
import state.RelevanceLevel
import java.util.UUID

abstract class DiaryEntry {

    /**
     * A new random value for every instance, so it is not stable across reloads of the same entry.
     */
    val uuid = UUID.randomUUID().toString()

    /* Patient data */
    var patient: DateHeaderItem? = null

    /* User data */
    var owner: ColorTag? = null

    /* Author data */
    var author: DiaryAuthorDTO? = null

    /* If the entry is locked or not */
    @JvmField var locked: Boolean = false

    /* If has been updated on the cloud */
    var synced: Boolean = false

    /* Reminder */
    var reminder: DeepLinkParser? = null

    /* Intent for sharing resources to other apps */
    var shareIntent: Intent? = null

    var text: String = ""

    var status = MediaTypeResolver.UNKNOWN

    var title: String = ""

    val media: ArrayList<DiaryMedia> = ArrayList()

    val tags = ArrayList<Any>()

    var summary: String = ""

    var relevance = RelevanceLevel.UNKNOWN

    companion object {
        /* Check if the note has associated media */
        fun hasMedia(diaryEntry: DiaryEntry): Boolean {
            // True as soon as one media item is attached, whatever its kind.
            return diaryEntry.media.isNotEmpty()
        }
    }

    fun isDeleted(): Boolean {
        return this.status == MediaTypeResolver.DELETED
    }

    fun getMediaOfKind(kind: MediaType): ArrayList<DiaryMedia> {
        val mediaOfKind = ArrayList<DiaryMedia>()
        for(media in this.media) {
            // Compares by reference, so kind must be the very same instance. Always returns a new
            // list, which is empty when nothing matches.
            if(media.kind === kind) {
                mediaOfKind.add(media)
            }
        }
        return mediaOfKind
    }

    // Check if the diff between the time creation and time edition is > than a certain amount of minutes
    abstract fun hasTimeDifference(diff: Long): Boolean

    fun isDraft() = this.status == MediaTypeResolver.DRAFT
}
