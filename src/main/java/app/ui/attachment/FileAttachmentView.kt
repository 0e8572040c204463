/*
 * Shows a file attachment as an icon and its file name, using AttachmentView's loader, content and
 * locker states. The view starts in the loader state. setAttachment accepts only FileItem values
 * and shows the name. initView leaves the loader once media exists, refreshes the name, and
 * switches to the locker state when the item is ready. An upload failure resets the view and shows
 * the upload button again.
 */
package app.ui.attachment

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.archive.Logger2
import app.diary.model2.DiaryMedia
import app.diary.model2.FileItem
import app.online.dialog.ClickDispatcher
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRNoteAttachmentsUI
import N7.StringUtils
import java.io.File

/**
 * View for a file attachment.
 * Used from within
 * @see com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRNoteAttachmentsUI
 */
class FileAttachmentView(ui: DRNoteAttachmentsUI, context: Context) : AttachmentView(ui, context) {

    private val logTag = FileAttachmentView::class.java.simpleName

    private val imgView: AppCompatImageView
    private val fileName: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.dr_note_attachment_file, this)
        imgView = findViewById(R.id.icon)
        fileName = findViewById(R.id.filename)
        imgView.setOnClickListener(ClickDispatcher(this, 5))
        bindViews()
        showLoader()
    }

    override fun hideLoader() {
        super.hideLoader()
        uploadBtn?.visibility = GONE
    }

    override fun onUploadError() {
        Logger2.warn(logTag, "onUploadError")
        hideLoader()
        // The button is set to visible after initView, because the hideLoader call inside initView
        // hides it.
        initView()
        uploadBtn?.visibility = VISIBLE
    }

    fun initView() {
        val attachment = getAttachment()
        if (attachment != null) {
            attachment as FileItem
            try {
                if (attachment.media != null) {
                    hideLoader()
                }
                // This runs inside the try, so any error here is logged and the ready check below
                // still runs.
                updateFileName()
            } catch (e: Exception) {
                Logger2.error(logTag, String.format("initView::Error: %s", e.message))
            }
            if (attachment.isReady) showLocker()
        }
    }

    fun updateFileName() {
        val attachment = getAttachment()
        if (attachment != null) {
            // The label is cleared first, so a FileItem without a name leaves it empty rather than
            // showing a stale name.
            fileName.text = ""
            if (attachment is FileItem) {
                val filePath = attachment.fileName
                if (filePath != null && filePath.length > 0) {
                    // Only the last path segment is shown. For example, "/data/notes/scan.pdf"
                    // becomes "scan.pdf".
                    val name = File(filePath).name
                    fileName.text = StringUtils.ellipsize(name, name)
                }
            }
        } else {
            fileName.text = ""
        }
    }

    override fun setAttachment(attachment: DiaryMedia) {
        if (attachment is FileItem) {
            super.setAttachment(attachment)
            updateFileName()
        }
    }
}
