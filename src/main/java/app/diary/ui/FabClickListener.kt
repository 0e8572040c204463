package app.diary.ui

import app.diary.model2.DiaryMedia
import app.ui.attachment.AttachmentView

/**
 * Note-screen work for one attachment, run on the main thread: kind 0 shows the new attachment
 * in the note's grid, any other kind marks the views of a failed upload.
 */
class FabClickListener(
    val kind: Int,
    val fragment: DiaryNoteFragment2,
    val media: DiaryMedia,
) : Runnable {

    override fun run() {
        val container = fragment.attachmentContainer
        if (kind == 0) {
            container.addAttachmentView(media)
            return
        }
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child is AttachmentView && child.getAttachment()?.uuid == media.uuid) {
                child.onUploadError()
            }
        }
    }
}
