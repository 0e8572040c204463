/*
 * Shows a picture attachment as a thumbnail in an attachment row. The init block inflates the
 * photo layout into this view, sends picView's clicks to a ClickDispatcher and shows the loader.
 * initView loads the thumbnail when the attachment has media and calls showLocker once the
 * attachment is ready. onUploadError reloads the image and shows the upload button again, and
 * setAttachment accepts only PictureItem attachments.
 */
package app.ui.attachment

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import app.archive.Logger2
import app.common.Bed as TaskHandler
import app.diary.generated.VariantHolder
import app.diary.model2.DiaryMedia
import app.diary.model2.PictureItem
import app.online.dialog.ClickDispatcher
import E6.BitmapSaver
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRNoteAttachmentsUI

class NoteAttachmentImageView(ui: DRNoteAttachmentsUI, context: Context?) :
    AttachmentView(ui, context!!) {
    val logTag = this.javaClass.simpleName
    val picView: ImageView

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.dr_row_note_attachments_photo, this)
        picView = findViewById(R.id.picView)
        picView.setOnClickListener(ClickDispatcher(this, 7))
        bindViews()
        showLoader()
    }

    private fun setRoundCornersBitmap(bitmap: Bitmap) {
        BitmapSaver.roundCorners(4, VariantHolder(15, this, bitmap), bitmap)
    }

    /**
     * Uses the attachment path, falling back to filePath when that path is null or empty. The
     * image is loaded scaled to 100 by 100, and the result goes to a TaskHandler built from this
     * view, the path and the item.
     */
    fun setPicImage() {
        Logger2.verbose(logTag, "setPicImage")
        val item = getAttachment()
        if (item != null) {
            val picItem = item as PictureItem
            var thumbPath = item.getAttachmentPath()

            if (thumbPath == null || thumbPath.length == 0) {
                Logger2.debug(
                    logTag, "setPicImage: DEBUG: missing thumb path. Using full path.."
                )
                thumbPath = item.filePath
            }

            val handler = TaskHandler(this, thumbPath, item, 18, false)
            BitmapSaver.loadScaled(thumbPath, 100, 100, true) { handler.onSuccess(it) }
        }
        // The upload button is hidden even when there is no attachment.
        val uploadBtn = this.uploadBtn
        uploadBtn?.setVisibility(View.GONE)
    }

    /**
     * The button is shown last because setPicImage, called here and possibly again from initView,
     * hides it.
     */
    override fun onUploadError() {
        Logger2.warn(logTag, "onUploadError")
        setPicImage()

        initView()

        val uploadBtn = this.uploadBtn
        uploadBtn?.setVisibility(View.VISIBLE)
    }

    fun initView() {
        Logger2.verbose(logTag, "initView")
        val item = getAttachment()

        if (item != null) {
            val picItem = item as PictureItem

            if (item.media != null) {
                setPicImage()
            }
            if (item.isReady) {
                showLocker()
            }
        }
    }

    /**
     * Attachments that are not PictureItem are ignored, so any earlier attachment stays in place.
     */
    override fun setAttachment(attachment: DiaryMedia) {
        if (attachment is PictureItem) {
            super.setAttachment(attachment)
        }
    }
}
