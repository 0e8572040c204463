/*
 * A grid of attachment views for one diary note, acting as the listener for each of them. The add
 * methods create a typed view for each audio, picture or file item. Other methods inspect or
 * update the children in place: checking for pending uploads, hiding delete buttons, or attaching
 * downloaded media by uuid. Opening an attachment is handed to the host set through setListener.
 * The host is cast to DiaryNoteFragment2, and the action goes through its activity to view, play
 * or download the item.
 */
package com.dorsaza.app.digistatmobile.modules.diary.ui.note

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.archive.Logger2
import app.diary.model2.AudioItem
import app.diary.model2.DiaryMedia
import app.diary.model2.FileItem
import app.diary.model2.MediaType
import app.diary.model2.PictureItem
import app.diary.ui.DiaryNoteFragment2
import app.diary.ui.NoteAttachmentsHost
import app.listeners2.CallbackDispatcher
import app.ui.attachment.AttachmentListener
import app.ui.attachment.AttachmentView
import app.ui.attachment.AudioAttachmentView
import app.ui.attachment.FileAttachmentView
import app.ui.attachment.NoteAttachmentImageView
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMediaDTO

class DRNoteAttachmentsUI(context: Context, attrs: AttributeSet?): GridViewGroup(context, attrs),
    AttachmentListener {

    /**
     * Null until setListener is called; while it is null, onAttachmentOpen does nothing.
     */
    private var listener: NoteAttachmentsHost? = null;

    /** The note screen this grid belongs to, once set. */
    val callback: NoteAttachmentsHost?
        get() = listener

    private val tag = "DRNoteAttachmentsUI";

    val logTag: String
        get() = tag

    val dispatcher = CallbackDispatcher(14, this);

    fun addAudioAttachmentView(attachment: AudioItem) {
        Logger2.verbose(tag, String.format("addAudioNoteView: %s", attachment));
        // The grid is passed as the view's listener. The attachment is assigned before addView,
        // and initView runs only once the view is in the grid.
        val view = AudioAttachmentView(this, context);
        view.attachment = attachment;
        addView(view);
        view.initView();
    }

    fun addFileAttachmentView(attachment: FileItem) {
        Logger2.verbose(tag, String.format("addFileNoteView: %s", attachment));
        val view = FileAttachmentView(this, context);
        view.attachment = attachment;
        addView(view);
        view.initView();
    }

    /**
     * Picks the view type from the runtime subtype; any other DiaryMedia subtype adds nothing.
     */
    fun addAttachmentView(attachment: DiaryMedia) {
        if (attachment is AudioItem) {
            addAudioAttachmentView(attachment);
        } else if (attachment is PictureItem) {
            addPictureAttachmentView(attachment);
        } else if (attachment is FileItem) {
            addFileAttachmentView(attachment);
        }
    }

    fun addPictureAttachmentView(attachment: PictureItem) {
        Logger2.verbose(tag, String.format("addPictureNoteView: %s", attachment));
        val view = NoteAttachmentImageView(this, context);
        view.attachment = attachment;
        addView(view);
        view.initView();
    }

    /**
     * Returns true when at least one attachment child still shows its upload button; children of
     * other types are ignored.
     */
    fun hasErrors(): Boolean {
        var counter = 0;
        // Count attachment views whose upload button is visible
        for (i2 in 0 until childCount) {
            val childAt = getChildAt(i2);
            if (childAt is AttachmentView) {
                val uploadBtn = childAt.uploadBtn;
                if (uploadBtn != null && uploadBtn.visibility == View.VISIBLE) {
                    counter++;
                }
            }

        }
        Logger2.verbose(tag, String.format("hasErrors: counter=%d", counter));
        return counter > 0;
    }

    /**
     * Hides the delete button only on children whose view class matches the given media type;
     * other types are left as they are.
     */
    fun hideDeleteButtons(type: MediaType) {
        val count = childCount;
        Logger2.verbose(tag, String.format("hideDeleteButtons: found %d items total", count));
        for (i1 in 0 until count) {
            val childAt = getChildAt(i1);
            if (childAt is AttachmentView) {
                if (type == MediaType.PICTURE && childAt is NoteAttachmentImageView) {
                    childAt.deleteAttachment.visibility = View.GONE;
                } else if (type == MediaType.AUDIO && childAt is AudioAttachmentView) {
                    childAt.deleteAttachment.visibility = View.GONE;
                } else if (type == MediaType.FILE && childAt is FileAttachmentView) {
                    childAt.deleteAttachment.visibility = View.GONE;
                }
            }
        }
    }

    override fun onAttachmentOpen(media: DiaryMedia) {
        listener?.let { host ->
            // Casting is needed here to access properties like .context, .chartData, .diaryActivity
            // which are specific to DiaryNoteFragment2 implementation
            val fragment = host as DiaryNoteFragment2

            Logger2.verbose(fragment.logTag, String.format("onAttachmentOpen: %s", media));

            // An item not available on this device takes the else branch, which shows a toast and
            // starts a download.
            if (media.isAvailable(fragment.context!!)) {

                // Case of image
                //
                if (media is PictureItem) {

                    // The image viewer gets only the note's pictures and the clicked one's
                    // position. For attachments [audio, picture A, file, picture B], clicking B
                    // passes [A, B] and index 1.
                    val filteredAttachments = fragment.noteAttachments
                        .filterIsInstance<PictureItem>()
                        .toCollection(ArrayList())

                    // We're using the activity function to display the dialog.
                    fragment.diaryActivity?.let { activity ->
                        activity.startImageViewFragment(fragment.chartData!!, fragment.note!!, filteredAttachments, filteredAttachments.indexOf(media));
                    }
                }
                //
                // CASE OF AUDIO FILE
                //
                else if (media is AudioItem) {
                    fragment.diaryActivity?.let { activity ->
                        activity.showPlayAudioNoteDialog(fragment.chartData!!, media);
                    }
                }
                // CASE NORMAL FILE
                //
                else if (media is FileItem) {
                    fragment.diaryActivity?.let { activity ->
                        activity.showNoteFileAttachment(fragment.chartData!!, media);
                    }
                }
            } else {
                // Attachment not found. Show toast and initiate download.
                fragment.diaryActivity?.let { activity ->
                    ToastUtils.showMessage(activity, fragment.getString(R.string.lblAttachmentNotFound));
                }

                // A download is started only when the item has server media, using its ID and the
                // local file path as the destination.
                val mediaDTO = media.media
                if (mediaDTO != null) {
                    fragment.diaryActivity?.let { activity ->
                        activity.downloadPatientNoteMedia(
                            fragment.chartData!!.patientId,
                            mediaDTO.getID()!!.toString(),
                            media.filePath!!
                        );
                    }
                }
            }
        }
    }

    /**
     * Every child whose attachment uuid equals the given GUID receives the media, not just the
     * first one.
     */
    fun updateAttachmentMedia(attachmentGUID: String, mediaDTO: DiaryMediaDTO) {
        Logger2.verbose(tag, String.format("updateAttachmentMedia: guid=%s, mediaDTO=%s", attachmentGUID, mediaDTO));

        for (i1 in 0 until childCount) {
            val childAt = getChildAt(i1);
            if (childAt is AttachmentView) {
                val attachment = childAt.attachment;
                if (attachment != null && attachment.uuid == attachmentGUID) {
                    childAt.setAttachmentMedia(mediaDTO);
                }
            }
        }
    }

    /**
     * Must be called before attachments can be opened, since onAttachmentOpen needs this host to
     * be a DiaryNoteFragment2.
     */
    fun setListener(listenerNote: NoteAttachmentsHost) {
        listener = listenerNote
    }

    companion object {
        const val DEFAULT_VALUE = 0;
    }
}
