/*
 * Shows an audio attachment as a preview image with its duration, using AttachmentView's loader,
 * content and locker states. The view starts in the loader state. setAttachment accepts only
 * AudioItem values and fills in the duration. initView moves the view to the content state once
 * media exists, and to the locker state when the item is ready. After an upload failure, the view
 * is rebuilt through initView and the upload button is shown again so the upload can be retried.
 */
package app.ui.attachment

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import app.archive.Logger2
import app.diary.model2.AudioItem
import app.diary.model2.DiaryMedia
import app.online.dialog.ClickDispatcher
import app.ui.util2.FileUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRNoteAttachmentsUI
import com.dorsaza.commonlib.media.UMSMediaPlayer

/**
 * View for an audio attachment.
 * Used from within
 * @see com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRNoteAttachmentsUI
 */
class AudioAttachmentView(ui: DRNoteAttachmentsUI, context: Context) : AttachmentView(ui, context) {

    private val logTag = AudioAttachmentView::class.java.simpleName

    private val imgPictureView: ImageView
    private val textDuration: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.dr_note_attachment_audio, this)
        imgPictureView = findViewById(R.id.imagePreview)
        textDuration = findViewById(R.id.durationText)
        imgPictureView.setOnClickListener(ClickDispatcher(this, 4))
        // bindViews must run before showLoader, because showLoader touches the lateinit views that
        // bindViews assigns.
        bindViews()
        showLoader()
    }

    override fun hideLoader() {
        super.hideLoader()
        // The base hideLoader leaves the upload button as it was. Here it is hidden, and in this
        // class only onUploadError makes it visible again.
        uploadBtn?.visibility = GONE
    }

    override fun onUploadError() {
        Logger2.warn(logTag, "onUploadError")
        hideLoader()
        initView()
        // The button is set to visible after initView, because initView may call hideLoader, which
        // hides it again.
        uploadBtn?.visibility = VISIBLE
    }

    fun initView() {
        val attachment = getAttachment()
        if (attachment != null) {
            // The cast throws for any non-audio item. This class's setAttachment stores only
            // AudioItem values.
            attachment as AudioItem
            try {
                if (attachment.media != null) {
                    hideLoader()
                }
            } catch (e: Exception) {
                Logger2.error(logTag, String.format("initView::Error: %s", e.message))
            }
            // This check comes after hideLoader, so a ready item ends in the locker state.
            if (attachment.isReady) showLocker()
        }
    }

    override fun setAttachment(attachment: DiaryMedia) {
        // Attachments that are not AudioItem are ignored: they are neither stored nor shown.
        if (attachment is AudioItem) {
            super.setAttachment(attachment)
            val current = getAttachment()
            if (current == null) {
                textDuration.text = context.getString(R.string.attachment_audio_missing)
            } else if (current is AudioItem) {
                var durationMillis: Long = 0
                try {
                    durationMillis = current.duration
                    // A stored duration of 0 is treated as unknown, so the file's metadata is read
                    // instead. For example, a METADATA_KEY_DURATION of "65000" gives 65000 ms.
                    if (durationMillis == 0L) {
                        // No stored duration: read it from the file
                        if (FileUtils.fileExists(current.filePath)) {
                            val uri = Uri.parse(current.filePath)
                            val mdr = MediaMetadataRetriever()
                            try {
                                mdr.setDataSource(context, uri)
                                val durationStr =
                                    mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                durationMillis = durationStr!!.toLong()
                            } finally {
                                // The retriever is released even when reading fails. The failure
                                // then reaches the outer catch, which logs it and leaves
                                // durationMillis at 0.
                                mdr.release()
                            }
                        }
                    }
                } catch (e: Exception) {
                    val msg = String.format("getAudioDuration:: WARN: error %s", e.message)
                    Logger2.warn(current.simpleName, msg)
                }
                val durationStr = UMSMediaPlayer.formatTime(durationMillis)
                textDuration.text = durationStr
            } else {
                textDuration.text = context.getString(R.string.attachment_audio_missing)
            }
        }
    }
}
