/*
 * Handles clicks on a recording row and on its play, delete and stop buttons. RecordingAdapter
 * chooses the type code when it binds the row: 0 for the row, 1 for play, 2 for delete, and any
 * other value for stop. Every branch reaches the VoiceMessagesFragment through
 * adapter.playerHost.target and changes its shared state: currentMessageId, which names the one
 * expanded message, the player, and the items' expanded flags. Because expanded decides
 * getItemViewType, the row branch (once it finds the clicked item) and the stop branch call
 * notifyDataSetChanged so rows rebind with the matching holder.
 */
package app.recording.list;

import android.view.View;
import android.widget.ImageView;

import app.archive.Logger2;
import app.clicks.MultiTypeHandler;
import app.dataset.details.CallbackHolder;
import app.ui.dispatch.TaskDispatcher;
import app.ui.util2.FileUtils;
import app.voice.VoiceMessagesFragment;
import app.voice.model.VoiceMessage;
import app.voice.model.VoiceMessageItem;
import com.dorsaza.commonlib.ui.UMSMediaPlayerWithSB;
import resource.ResourceInfo;

public final class ActionClickListener implements View.OnClickListener {
    public final int type;
    public final RecordingAdapter adapter;
    /**
     * Id of the message this row shows; each branch compares it against the fragment's
     * currentMessageId.
     */
    public final String noteId;

    public ActionClickListener(RecordingAdapter adapter, String noteId, int type) {
        this.type = type;
        this.adapter = adapter;
        this.noteId = noteId;
    }

    @Override
    public void onClick(View view) {
        VoiceMessageItem voiceMessageItem;
        String noteId = this.noteId;
        RecordingAdapter vma = this.adapter;
        switch (type) {
            // Row click: collapse and release whatever message is current, then make the clicked
            // one current and expanded. Tapping the row that is already current returns at once,
            // so a second tap neither resets nor collapses it.
            case 0: {
                VoiceMessagesFragment voiceMessagesFragment = (VoiceMessagesFragment) vma.playerHost.target;
                if (voiceMessagesFragment.currentMessageId != null && !voiceMessagesFragment.currentMessageId.isEmpty()) {
                    if (voiceMessagesFragment.currentMessageId.equals(noteId)) {
                        return;
                    }
                    // Collapse the previously current row; if it is no longer visible, the
                    // mismatch is only logged and the switch still goes on.
                    voiceMessageItem = voiceMessagesFragment.findVisibleMessage( voiceMessagesFragment.currentMessageId);
                    if (voiceMessageItem != null) {
                        voiceMessageItem.expanded = false;
                    } else {
                        Logger2.warn("i", ("Inconsistent status (clicked:" + noteId + ", actual:" + voiceMessagesFragment.currentMessageId + ")"));
                    }
                    // The old player is cleared and dropped, so a later play click on the new row
                    // takes the startPlayback path.
                    UMSMediaPlayerWithSB uMSMediaPlayerWithSB = voiceMessagesFragment.player;
                    if (uMSMediaPlayerWithSB != null) {
                        uMSMediaPlayerWithSB.clear();
                    }
                    voiceMessagesFragment.player = null;
                }
                // currentMessageId changes even when the clicked item cannot be found; in that
                // case nothing is expanded and no rebind happens.
                voiceMessagesFragment.currentMessageId = noteId;
                voiceMessageItem = voiceMessagesFragment.findVisibleMessage(noteId);
                if (voiceMessageItem == null) {
                    Logger2.debug("i", "Note " + voiceMessagesFragment.currentMessageId + " is not available anymore");
                } else {
                    voiceMessageItem.expanded = true;
                    // The local path is the app directory for a string resource plus the message's
                    // file name; the existence check below decides whether a download is
                    // requested.
                    voiceMessagesFragment.filePath = FileUtils.getAppDirectory(voiceMessagesFragment.getContext(), voiceMessagesFragment.getString(2131952639)) + "/" + voiceMessageItem.message.fileName;
                    voiceMessagesFragment.getContext();
                    // download the recording only when it is not stored locally yet
                    if (!FileUtils.fileExists(voiceMessagesFragment.filePath)) {
                        VoiceMessage voiceMessage = voiceMessageItem.message;
                        ResourceInfo resourceInfo = new ResourceInfo(0);
                        resourceInfo.name = voiceMessage.id;
                        // The file name must split on dots into exactly two parts: for "note.ogg"
                        // the extension "ogg" becomes the version. A name with no dot or with
                        // several dots, such as "a.b.ogg", skips the download and logs nothing.
                        String[] split = voiceMessage.fileName.split("\\.");
                        if (split.length == 2) {
                            resourceInfo.version = split[1];
                            resourceInfo.size = FileUtils.getAppDirectory(voiceMessagesFragment.getContext(), voiceMessagesFragment.getString(2131952639)) + "/" + voiceMessage.fileName;
                            resourceInfo.md5 = "VOICE";
                            // This looks up the same id as voiceMessageItem, since
                            // currentMessageId equals noteId here; the download only starts while
                            // that item is still visible.
                            VoiceMessageItem vmi = voiceMessagesFragment.findVisibleMessage(voiceMessagesFragment.currentMessageId);
                            if (vmi == null) {
                                Logger2.error("i", "Cannot download, note " + voiceMessagesFragment.currentMessageId + " has been removed");
                            } else {
                                // Set only when a download is requested. While it is set, binding
                                // disables the item's play button and shows its progress view.
                                voiceMessageItem.downloading.set(true);
                                // The TaskDispatcher built with code 13 receives the download
                                // result for this item; the request itself goes through the
                                // activity's service.
                                TaskDispatcher localListener = new TaskDispatcher(voiceMessagesFragment, vmi, 13, false);
                                voiceMessagesFragment.activity.serviceHelper.service.alarmFilterHolder.downloadFileResource(resourceInfo, localListener);
                            }
                        }
                    }
                    // Copy playEnabled onto the adapter and rebind every row, so the newly
                    // expanded item gets the expanded holder and the previous one the collapsed
                    // holder.
                    RecordingAdapter messagesAdapter = voiceMessagesFragment.messagesAdapter;
                    messagesAdapter.downloadEnabled = voiceMessagesFragment.playEnabled;
                    messagesAdapter.notifyDataSetChanged();
                }
                return;
            }
            // Play button: acts only when this row is the current message and otherwise just logs.
            // With no player yet it hands off to the fragment's startPlayback; otherwise it
            // toggles between pause and play and swaps the button icon.
            case 1: {
                MultiTypeHandler messageListener = vma.playerHost;
                if (messageListener != null) {
                    VoiceMessagesFragment vmf = (VoiceMessagesFragment) messageListener.target;
                    if (!noteId.equals(vmf.currentMessageId)) {
                        Logger2.debug("i", ("play on different note (played:" + noteId + ", active:" + vmf.currentMessageId + ")"));
                    } else {
                        voiceMessageItem = vmf.findVisibleMessage(noteId);
                        if (voiceMessageItem == null) {
                            Logger2.debug("i", "play on missing " + noteId + " note");
                        } else {
                            UMSMediaPlayerWithSB player = vmf.player;
                            if (player == null) {
                                vmf.startPlayback();
                            } else if (player.isPlaying()) {
                                vmf.player.pause();
                                voiceMessageItem.playButton.setImageResource(2131231628);
                            } else {
                                vmf.player.play("");
                                ImageView imageView = voiceMessageItem.playButton;
                                imageView.setImageResource(2131231627);
                            }
                        }
                    }
                }
                return;
            }
            // Delete button: asks for confirmation only while the fragment is attached to an
            // activity. The CallbackHolder built with code 20 wraps the host and receives the
            // answer; nothing is deleted in this class.
            case 2: {
                MultiTypeHandler messageListener = vma.playerHost;
                if (messageListener != null) {
                    Logger2.debug("i", "onDeleteClicked: id=" + noteId);
                    VoiceMessagesFragment voiceMessagesFragment = (VoiceMessagesFragment) messageListener.target;
                    if (voiceMessagesFragment.getActivity() != null) {
                        CallbackHolder callbackListener = new CallbackHolder(20, messageListener);
                        voiceMessagesFragment.activity.connectionHelper.showConfirmation(voiceMessagesFragment.getString(2131952640), callbackListener);
                    }
                }
                return;
            }
            // Stop button (type 3 and any unknown type): a mismatch between the clicked row and
            // the current message is logged but does not stop the reset. Setting currentMessageId
            // to an empty string puts the fragment back in the no-current state that the row
            // branch tests with isEmpty.
            default: {
                MultiTypeHandler messageListener = vma.playerHost;
                if (messageListener != null) {
                    VoiceMessagesFragment voiceMessagesFragment = (VoiceMessagesFragment) messageListener.target;
                    if (voiceMessagesFragment.currentMessageId == null || voiceMessagesFragment.currentMessageId.isEmpty() || !voiceMessagesFragment.currentMessageId.equals(noteId)) {
                        Logger2.warn("i", ("Inconsistent status (clicked:" + noteId + ", actual:" + voiceMessagesFragment.currentMessageId + ")"));
                    }
                    voiceMessageItem = voiceMessagesFragment.findVisibleMessage( noteId);
                    if (voiceMessageItem != null) {
                        voiceMessageItem.expanded = false;
                    }
                    UMSMediaPlayerWithSB player = voiceMessagesFragment.player;
                    if (player != null) {
                        player.clear();
                    }
                    voiceMessagesFragment.player = null;
                    voiceMessagesFragment.currentMessageId = "";
                    voiceMessagesFragment.messagesAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
