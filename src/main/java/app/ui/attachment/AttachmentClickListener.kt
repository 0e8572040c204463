/*
 * Handles taps on an attachment view's delete and upload buttons. A buttonId of 0 means delete and
 * any other value means upload. Both paths reach the owning DiaryNoteFragment2 through the view's
 * DRNoteAttachmentsUI listener and its callback, and they stop silently when any link in that
 * chain is null. A tap does nothing when the view has no attachment.
 */
package app.ui.attachment

import android.view.View
import app.archive.Logger2
import app.common.Bed as TaskHandler
import app.diary.ui.DiaryNoteFragment2
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRNoteAttachmentsUI

class AttachmentClickListener(
    private val item: AttachmentView,
    private val buttonId: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val attachment = item.getAttachment()
        if (attachment != null) {
            when (this.buttonId) {
                0 -> { // Delete button handler
                    val listener = item.attachmentListener as DRNoteAttachmentsUI?
                    if (listener != null) {
                        val callback = listener.callback
                        if (callback != null) {
                            // The callback is cast without a check, so a callback of any other
                            // type throws ClassCastException here.
                            val fragment = callback as DiaryNoteFragment2
                            val deleteListener = listener.dispatcher
                            Logger2.verbose(fragment.logTag, "onAttachmentDeleteRequest")
                            val activity = fragment.drActivity
                            if (activity != null) {
                                val dialogManager = activity.connectionHelper
                                if (dialogManager != null) {
                                    val context = fragment.context
                                    // Ask for confirmation before deleting
                                    dialogManager.showConfirmDialog(
                                        context?.getString(2131952044),
                                        TaskHandler(fragment, deleteListener, attachment, 15, false)
                                    )
                                }
                            }
                        }
                    }
                }

                else -> { // Upload button handler
                    // An upload starts only while the attachment has no media. Once media is
                    // assigned, tapping upload again does nothing.
                    if (attachment.media == null) {
                        val listener = item.attachmentListener
                        if (listener != null) {
                            val callback = (listener as DRNoteAttachmentsUI).callback
                            if (callback != null) {
                                val fragment = callback as DiaryNoteFragment2
                                val activity = fragment.drActivity
                                if (activity != null) {
                                    // patient!! throws if the fragment has no patient set.
                                    val patientId = fragment.patient!!.patientId
                                    activity.uploadPatientNoteMedia(patientId, attachment)
                                }
                            }
                        }
                        // The loader is shown even when the chain above was incomplete and no
                        // upload was started.
                        item.showLoader()
                    }
                }
            }
        }
    }
}
