package app.ui.attachment

import app.diary.model2.DiaryMedia

/**
 * Told when the user opens one of a note's attachments.
 */
interface AttachmentListener {
    fun onAttachmentOpen(media: DiaryMedia)
}
