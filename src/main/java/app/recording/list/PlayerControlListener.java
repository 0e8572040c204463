/*
 * Handles the expanded row's download, forward, backward and restart buttons, which
 * RecordingAdapter wires with types 0 to 3. The noteId passed to the constructor is not stored.
 * Instead, each branch looks up the fragment's currentMessageId through adapter.playerHost and
 * does nothing when the host is null or that message is not visible. The buttons therefore act on
 * the currently expanded message.
 */
package app.recording.list;

import android.view.View;

import app.callbacks.ActionCallback;
import app.clicks.MultiTypeHandler;
import app.voice.VoiceMessagesFragment;
import app.voice.model.VoiceMessageItem;
import com.dorsaza.commonlib.ui.UMSMediaPlayerWithSB;

public final class PlayerControlListener implements View.OnClickListener {
    public final int type;
    public final RecordingAdapter adapter;

    public PlayerControlListener(RecordingAdapter adapter, String noteId, int type) {
        this.type = type;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        VoiceMessageItem visibleNote;
        RecordingAdapter vma = this.adapter;

        switch (type) {
            // Type 0 pauses playback and opens a confirmation; the ActionCallback built with code
            // 16 holds the host and the visible item and handles the answer.
            case 0:
                MultiTypeHandler messageListener = vma.playerHost;
                if (messageListener != null) {
                    VoiceMessagesFragment voiceMessagesFragment = (VoiceMessagesFragment) messageListener.target;
                    visibleNote = voiceMessagesFragment.findVisibleMessage( voiceMessagesFragment.currentMessageId);
                    if (visibleNote != null) {
                        voiceMessagesFragment.player.pause();
                        ActionCallback localListener = new ActionCallback(messageListener, visibleNote, 16, false);
                        voiceMessagesFragment.activity.connectionHelper.showConfirmation(voiceMessagesFragment.getString(2131952646), localListener);
                    }
                }
                return;
            // Types 1 and 2 move the player by 10000 forward or backward, and do nothing when no
            // player exists yet.
            case 1:
                messageListener = vma.playerHost;
                if (messageListener != null) {
                    VoiceMessagesFragment voiceMessagesFragment = (VoiceMessagesFragment) messageListener.target;
                    visibleNote = voiceMessagesFragment.findVisibleMessage( voiceMessagesFragment.currentMessageId);
                    if (visibleNote != null) {
                        UMSMediaPlayerWithSB uMSMediaPlayerWithSB = voiceMessagesFragment.player;
                        if (uMSMediaPlayerWithSB != null) {
                            uMSMediaPlayerWithSB.skipForward(10000);
                        }
                    }
                }
                return;
            case 2:
                messageListener = vma.playerHost;
                if (messageListener != null) {
                    VoiceMessagesFragment voiceMessagesFragment = (VoiceMessagesFragment) messageListener.target;
                    visibleNote = voiceMessagesFragment.findVisibleMessage( voiceMessagesFragment.currentMessageId);
                    if (visibleNote != null) {
                        UMSMediaPlayerWithSB uMSMediaPlayerWithSB = voiceMessagesFragment.player;
                        if (uMSMediaPlayerWithSB != null) {
                            uMSMediaPlayerWithSB.skipBackward(10000);
                        }
                    }
                }
                return;
            // Type 3 and any other value call restart on the player, if there is one.
            default:
                messageListener = vma.playerHost;
                if (messageListener != null) {
                    VoiceMessagesFragment voiceMessagesFragment = (VoiceMessagesFragment) messageListener.target;
                    visibleNote = voiceMessagesFragment.findVisibleMessage( voiceMessagesFragment.currentMessageId);
                    if (visibleNote != null) {
                        UMSMediaPlayerWithSB uMSMediaPlayerWithSB = voiceMessagesFragment.player;
                        if (uMSMediaPlayerWithSB != null) {
                            uMSMediaPlayerWithSB.restart();
                        }
                    }
                }
                break;
        }
    }
}
