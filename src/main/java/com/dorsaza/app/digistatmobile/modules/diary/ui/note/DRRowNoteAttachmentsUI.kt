/*
 * Fills a wrapping grid with one thumbnail per diary attachment of a note. initAttachmentsView
 * clears the grid, then builds an AttachmentThumbnail for each media item. Each thumbnail gets the
 * theme flag from QuareriaSettings, the item, and the single DispatchListener that all thumbnails
 * share, and is added as a child. The item's runtime type then decides how the icon and label are
 * set up: pictures, audio and files each have a branch, and any other type is only logged. A ready
 * attachment finally overrides that setup with an overlay and its kind label.
 */
package com.dorsaza.app.digistatmobile.modules.diary.ui.note

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.savedstate.SavedStateHelpers
import com.dorsaza.app.digistatmobile.R
import app.chart.DispatchListener
import app.diary.model2.AudioItem
import app.diary.model2.DiaryMedia
import app.diary.model2.FileItem
import app.diary.model2.PictureItem
import E6.BitmapSaver
import app.ui.attachment.AttachmentThumbnail
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.media.UMSMediaPlayer
import com.dorsaza.commonlib.ui.fabmenu.FABUIUtils
import N7.StringUtils
import app.archive.Logger2.debug
import app.archive.Logger2.verbose
import settings.QuareriaSettings
import java.io.File

/**
 * Attachment view inside the note view
 */
class DRRowNoteAttachmentsUI : GridViewGroup {

    private val TAG = "DRRowNoteAttachmentsUI"

    lateinit var attachmnetClickListener: IGenericClickListener

    private val listener = DispatchListener(26, this)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)


    /**
     * Rebuilds the children from scratch on every call, so a second call replaces the old
     * thumbnails rather than appending; an empty list leaves the grid empty.
     */
    fun initAttachmentsView(noteAttachments: List<DiaryMedia>) {

        removeAllViews()

        verbose(TAG, String.format("initAttachmentsView: found %d items", noteAttachments.size))
        for (item in noteAttachments) {
            verbose(TAG, String.format("addAttachmentView: %s", item))

            val attachmentView = AttachmentThumbnail(context)

            val label = attachmentView.labelView
            val image = attachmentView.imgView

            attachmentView.duhMode = QuareriaSettings.getInstance(context).duhTheme

            attachmentView.attachment = item

            // The thumbnail is added before its content is set up, so it stays in the grid even if
            // a later step skips it.
            addView(attachmentView)

            // Every thumbnail receives the same listener instance, created with this view.
            attachmentView.listener = listener

            val logTag = attachmentView.logTag

            verbose(logTag, String.format("initView: %s", attachmentView.attachment))


            (attachmentView.container.background as GradientDrawable).setColor(
                ContextCompat.getColor(
                    attachmentView.context,
                    R.color.quareria_note_background
                )
            )

            // init the content
            val attachment = attachmentView.attachment ?: continue

            // A null attachment never reaches this point: the loop continues with that thumbnail
            // already in the grid but its icon and label left as created.
            if (attachment is PictureItem) {

                try {

                    // just the image
                    label.visibility = View.GONE
                    // A placeholder photo icon goes in first and stays if the item is unavailable
                    // or loading fails.
                    image.setImageDrawable(
                        AppCompatResources.getDrawable(
                            attachmentView.context,
                            R.drawable.ic_photo
                        )
                    )
                    image.scaleType = ImageView.ScaleType.CENTER_CROP

                    // The bitmap is only requested, at 100 by 100, when the item reports itself
                    // available; the callback then replaces the placeholder with the loaded
                    // bitmap.
                    if (attachment.isAvailable(attachmentView.context)) {
                        // load the bitmap
                        BitmapSaver.loadScaled(
                            attachment.attachmentPath,
                            100,
                            100,
                            false, { bitmap ->
                                attachmentView.imgView.setImageBitmap(bitmap)
                                attachmentView.imgView.scaleType = ImageView.ScaleType.CENTER_CROP
                            })
                    } else {
                        debug(
                            logTag,
                            String.format("initView: thumbnail doesn't exist")
                        )
                    }
                } catch (ex: Exception) {
                    // Any exception in the picture branch is logged and keeps whatever icon was
                    // set up to that point.
                    SavedStateHelpers.logWarn("initView: WARN: picture error: %s", 1, logTag, arrayOf<Any?>(ex.message))
                }

            } else if (attachment is AudioItem) {

                try {

                    // For a zero or negative duration the label keeps the state it was created
                    // with; a positive one shows the formatted time.
                    if (attachment.duration > 0) {
                        label.visibility = View.VISIBLE
                        label.setText(UMSMediaPlayer.formatTime(attachment.duration))
                    }

                } catch (e: Exception) {
                    // If reading or formatting the duration throws, the label shows the
                    // file-not-found message instead.
                    SavedStateHelpers.logWarn("initView: WARN: audio error: %s", 1, logTag, arrayOf<Any?>(e.message))

                    label.text = attachmentView.context.getString(R.string.msg_file_not_found)
                    label.visibility = View.VISIBLE
                }
                // AUDIO ICON
                image.setImageDrawable(
                    AppCompatResources.getDrawable(
                        attachmentView.context, R.drawable.ic_play_circle
                    )
                )
                // Both themes tint the play icon with MULTIPLY; only the colour differs by
                // duhMode.
                if (attachmentView.duhMode) {
                    image.setColorFilter(
                        ContextCompat.getColor(
                            image.context,
                            R.color.button_outline
                        ), PorterDuff.Mode.MULTIPLY
                    )
                } else {
                    image.setColorFilter(
                        ContextCompat.getColor(
                            image.context,
                            R.color.button_outline_text_selected_on
                        ), PorterDuff.Mode.MULTIPLY
                    )
                }

            } else if (attachment is FileItem) {

                label.visibility = View.VISIBLE

                // Only the last path segment is shown, then ellipsized; for example
                // "/x/notes/report.pdf" gives "report.pdf". A null or empty name leaves the label
                // visible with its existing text.
                if (!attachment.fileName.isNullOrEmpty()) {

                    val fileName = File(attachment.fileName!!).name

                    label.text = StringUtils.ellipsize(fileName, fileName)
                }

                image.setImageDrawable(
                    AppCompatResources.getDrawable(
                        attachmentView.context, R.drawable.ic_file
                    )
                )
                // Adds 15 dp of bottom padding, converted to pixels, and keeps the other three
                // sides as they were.
                image.setPadding(
                    image.getPaddingLeft(),
                    image.getPaddingTop(),
                    image.getPaddingRight(),
                    FABUIUtils.dpToPx(attachmentView.context, 15f)
                )
                image.setColorFilter(
                    ContextCompat.getColor(image.context, R.color.popup_select),
                    PorterDuff.Mode.MULTIPLY
                )

            } else {
                SavedStateHelpers.logWarn("initView: WARN! Item not handled!", 0, logTag, arrayOf<Any?>())
            }

            // Runs after every branch, so for a ready attachment it overrides the type-specific
            // setup: the overlay appears, the label shows the kind's text and the image is hidden.
            if (attachment.isReady) {
                val overlay = attachmentView.overlayView
                overlay.visibility = View.VISIBLE

                val label = attachment.kind.label(attachmentView.context)
                attachmentView.labelView.text = label
                attachmentView.labelView.visibility =
                    View.VISIBLE

                attachmentView.imgView.visibility =
                    View.GONE
            }

        }
    }

    companion object {

        const val ZERO = 0
    }

}
