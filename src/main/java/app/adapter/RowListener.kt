package app.adapter

import app.diary.model2.DiaryEntry
import app.diary.model2.DiaryMedia

/**
 * Told when a diary note row is expanded and when one of its attachments is opened.
 */
interface RowListener {
    fun onExpandNote(note: DiaryEntry)
    fun onOpenAttachment(position: Int, attachment: DiaryMedia)
}
