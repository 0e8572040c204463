/*
 * Base view for a note attachment that switches between three states: loader, content and locker.
 * A subclass inflates its layout and then calls bindViews, which looks up the shared child views
 * and wires the delete and upload buttons to AttachmentClickListener. The state methods depend on
 * bindViews having run first, because lockerContainer and deleteAttachment are lateinit. The
 * attachment and listener are mutable fields behind open accessors, which subclasses override to
 * accept only their own item type.
 */
package app.ui.attachment

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.archive.Logger2
import app.diary.model2.DiaryMedia
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRNoteAttachmentsUI
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMediaDTO
import app.ui.attachment.AttachmentListener

abstract class AttachmentView(ui: DRNoteAttachmentsUI, context: Context) : FrameLayout(context) {

    private val logTag = AttachmentView::class.java.simpleName
    /**
     * Starts as the UI passed to the constructor. AttachmentClickListener casts it back to
     * DRNoteAttachmentsUI.
     */
    var attachmentListener: AttachmentListener? = ui

    var attachmentContainer: View? = null
    var attachmentLoader: View? = null
    private lateinit var lockerContainer: View
    lateinit var deleteAttachment: View
    var uploadBtn: View? = null

    @JvmField var attachment: DiaryMedia? = null

    open fun getAttachment(): DiaryMedia? {
        return attachment
    }

    open fun setAttachment(attachment: DiaryMedia) {
        this.attachment = attachment
    }

    open fun getListener(): AttachmentListener? {
        return attachmentListener
    }

    open fun setListener(listener: AttachmentListener) {
        attachmentListener = listener
    }

    /**
     * Assigns the uploaded media and leaves the loader once the attachment reports media. With no
     * attachment set, this does nothing.
     */
    open fun setAttachmentMedia(media: DiaryMediaDTO) {
        attachment?.assignMedia(media)
        getAttachment()?.let { current ->
            if (current.media != null) {
                hideLoader()
            }
        }
    }

    abstract fun onUploadError()

    open fun hideLoader() {
        Logger2.verbose(logTag, "hideLoader")
        attachmentLoader?.visibility = GONE
        attachmentContainer?.visibility = VISIBLE
        lockerContainer.visibility = GONE
        deleteAttachment.visibility = VISIBLE
    }

    fun bindViews() {
        attachmentContainer = findViewById(R.id.attachmentContainer)
        attachmentLoader = findViewById(R.id.attachmentLoader)
        lockerContainer = findViewById(R.id.lockerContainer)
        deleteAttachment = findViewById(R.id.deleteButton)
        uploadBtn = findViewById(R.id.uploadButton)
        // Delete uses id 0 and upload uses id 1. AttachmentClickListener treats every id other
        // than 0 as an upload.
        deleteAttachment.setOnClickListener(AttachmentClickListener(this, 0))
        uploadBtn?.setOnClickListener(AttachmentClickListener(this, 1))
    }

    fun showLoader() {
        Logger2.verbose(logTag, "showLoader")
        attachmentLoader?.visibility = VISIBLE
        attachmentContainer?.visibility = GONE
        lockerContainer.visibility = GONE
        deleteAttachment.visibility = GONE
        uploadBtn?.visibility = GONE
    }

    fun showLocker() {
        attachmentLoader?.visibility = GONE
        attachmentContainer?.visibility = GONE
        lockerContainer.visibility = VISIBLE
        deleteAttachment.visibility = GONE
        // The lock text comes from the attachment's kind, so an attachment must be set before this
        // call or the !! throws.
        lockerContainer.findViewById<TextView>(R.id.textLock)?.text = getAttachment()!!.kind.label(context)
    }
}
