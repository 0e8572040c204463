package app.online.dialog

import android.app.Dialog
import android.view.View
import app.ui.attachment.AttachmentThumbnail
import app.ui.attachment.AttachmentView

/**
 * Click listener of the dialogs' close buttons and the note attachments; [kind] tells what
 * [target] is and what a click does to it.
 */
class ClickDispatcher(val target: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            // close button of a dialog
            1, 2, 3 -> (target as Dialog).dismiss()
            // an attachment opens through its listener
            4, 5, 7 -> {
                val view = target as AttachmentView
                val media = view.getAttachment()
                if (media != null) {
                    view.attachmentListener?.onAttachmentOpen(media)
                }
            }
            // a thumbnail hands its attachment to its click listener
            6 -> {
                val thumbnail = target as AttachmentThumbnail
                thumbnail.listener?.onClick(thumbnail.attachment)
            }
        }
    }
}
