package app.adapter

import app.diary.model2.DiaryEntry
import app.diary.model2.DiaryMedia

/**
 * Listener of the note history rows: a row there only expands in place and opens no attachment,
 * and the screen asks for the rows showing a downloaded attachment to be drawn again.
 */
interface NoteListener : RowListener {
    fun updateAttachmentViews(itemId: Long)

    override fun onExpandNote(note: DiaryEntry) {}

    override fun onOpenAttachment(position: Int, attachment: DiaryMedia) {}
}
