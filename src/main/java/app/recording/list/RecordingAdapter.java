/*
 * Binds voice message items into collapsed or expanded rows, chosen by each item's expanded flag,
 * and wires every button to ActionClickListener or PlayerControlListener with a type code.
 * Expanded binding copies the holder's seek bar, play button, progress view and position text onto
 * the item, so fragment code can update the row later through the item. The listeners and the
 * fragment cooperate through the public fields here. playerHost leads to the fragment,
 * downloadEnabled is copied from it before a rebind, and activePlayer lets a rebind resume
 * playback of the current message.
 */
package app.recording.list;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;
import app.clicks.MultiTypeHandler;
import app.voice.VoiceMessagesFragment;
import app.voice.model.VoiceMessageItem;
import com.dorsaza.commonlib.media.UMSMediaPlayer;
import com.dorsaza.commonlib.ui.UMSSeekBar;
import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;

public final class RecordingAdapter extends BaseRecyclerAdapter {
    /**
     * Compared with each message's authorId, not its id. A match shows the delete button and hides
     * both the unread mark and the download button.
     */
    public String activeNoteId;
    /**
     * When set, binding the expanded row of its current message calls startPlayback.
     */
    public VoiceMessagesFragment activePlayer;
    public FragmentActivity activity;
    public boolean downloadEnabled;
    public ArrayList items;
    /**
     * Its target is the VoiceMessagesFragment; without it, expanded rows get no button listeners.
     */
    public MultiTypeHandler playerHost;

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int i) {
        return ((VoiceMessageItem) this.items.get(i)).expanded ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RecordingHolder recordingHolder = (RecordingHolder) viewHolder;
        VoiceMessageItem voiceMessageItem = (VoiceMessageItem) this.items.get(i);
        String str = voiceMessageItem.message.id;
        boolean equals = this.activeNoteId.equals(voiceMessageItem.message.authorId);
        recordingHolder.titleText.setText(voiceMessageItem.message.authorName);
        String str2 = voiceMessageItem.message.subject;
        recordingHolder.subtitleText.setText(str2);
        // INVISIBLE (4) keeps the mark's space in the layout, unlike GONE (8).
        if (voiceMessageItem.message.flagged) {
            recordingHolder.activeMark.setVisibility(0);
        } else {
            recordingHolder.activeMark.setVisibility(4);
        }
        // The unread mark shows only for messages that are neither listened to nor authored by
        // activeNoteId.
        if (voiceMessageItem.message.listened || equals) {
            recordingHolder.selectionMark.setVisibility(4);
        } else {
            recordingHolder.selectionMark.setVisibility(0);
        }
        String formatTime = UMSMediaPlayer.formatTime(voiceMessageItem.message.duration);
        recordingHolder.durationText.setText(formatTime);
        long currentTimeMillis = System.currentTimeMillis();
        // dateTimeCreated is in seconds. Widening to long before multiplying avoids int overflow, e.g.
        // 1,700,000,000 × 1000 needs a long.
        long j = ((long) voiceMessageItem.message.dateTimeCreated) * 1000;
        // A message under a minute old shows a fixed string, and so does a future creation time,
        // because the difference is then negative. For example, 30 s ago gives the fixed text,
        // while 5 minutes ago gives a DateUtils relative span with second resolution.
        CharSequence relativeTimeSpanString = (currentTimeMillis - j) / 1000 < 60 ? this.activity.getString(2131952744).toLowerCase() : DateUtils.getRelativeTimeSpanString(j, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, 524288).toString();
        recordingHolder.timeText.setText(relativeTimeSpanString);
        // A row click always goes to ActionClickListener type 0 with the message id, for collapsed
        // and expanded rows alike.
        ActionClickListener itemClickListener = new ActionClickListener(this, str, 0);
        recordingHolder.itemView.setOnClickListener(itemClickListener);
        if (recordingHolder instanceof ExpandedRecordingHolder) {
            ExpandedRecordingHolder expandedHolder = (ExpandedRecordingHolder) recordingHolder;
            // Each bind overwrites these references, so the item points at the views of the holder
            // it was last bound to.
            voiceMessageItem.seekBar = expandedHolder.seekBar;
            voiceMessageItem.playButton = expandedHolder.playButton;
            voiceMessageItem.progressView = expandedHolder.progressView;
            voiceMessageItem.positionText = expandedHolder.positionText;
            if (equals) {
                expandedHolder.deleteButton.setVisibility(0);
            } else {
                expandedHolder.deleteButton.setVisibility(8);
            }
            // The download button shows only when downloads are enabled, for messages by other
            // authors, and only while the message is not yet listened to.
            if (this.downloadEnabled && !equals) {
                ImageView imageView = expandedHolder.downloadButton;
                imageView.setVisibility(!voiceMessageItem.message.listened ? 0 : 8);
            } else {
                expandedHolder.downloadButton.setVisibility(8);
            }
            // The bar is reset before the offsets are applied, so a recycled bar does not keep
            // another message's positions.
            voiceMessageItem.seekBar.reset();
            // While downloading, play is disabled and the progress view is shown;
            // ActionClickListener sets this flag when it requests the file.
            voiceMessageItem.playButton.setEnabled(!voiceMessageItem.downloading.get());
            voiceMessageItem.seekBar.setStartOffset(voiceMessageItem.message.lastCursorPosition);
            voiceMessageItem.seekBar.setListenedOffset(voiceMessageItem.message.maxCursorPosition);
            voiceMessageItem.positionText.setText(UMSMediaPlayer.formatTime(voiceMessageItem.message.lastCursorPosition));
            if (voiceMessageItem.downloading.get()) {
                voiceMessageItem.progressView.setVisibility(0);
            } else {
                voiceMessageItem.progressView.setVisibility(8);
            }
            // Button codes: play 1, delete 2 and stop 3 go to ActionClickListener; download 0,
            // forward 1, backward 2 and restart 3 go to PlayerControlListener.
            if (this.playerHost != null) {
                ImageView playView = expandedHolder.playButton;
                ActionClickListener playListener = new ActionClickListener(this, str, 1);
                playView.setOnClickListener(playListener);
                ImageView deleteView = expandedHolder.deleteButton;
                ActionClickListener deleteListener = new ActionClickListener(this, str, 2);
                deleteView.setOnClickListener(deleteListener);
                ImageView imageView2 = expandedHolder.downloadButton;
                PlayerControlListener downloadListener = new PlayerControlListener(this, str, 0);
                imageView2.setOnClickListener(downloadListener);
                ImageView imageView3 = expandedHolder.forwardButton;
                PlayerControlListener forwardListener = new PlayerControlListener(this, str, 1);
                imageView3.setOnClickListener(forwardListener);
                ImageView imageView4 = expandedHolder.backwardButton;
                PlayerControlListener backwardListener = new PlayerControlListener(this, str, 2);
                imageView4.setOnClickListener(backwardListener);
                ImageView imageView5 = expandedHolder.restartButton;
                PlayerControlListener restartListener = new PlayerControlListener(this, str, 3);
                imageView5.setOnClickListener(restartListener);
                View view = expandedHolder.stopButton;
                ActionClickListener stopListener = new ActionClickListener(this, str, 3);
                view.setOnClickListener(stopListener);
                // Playback resumes only when the bound row is the fragment's current message. On a
                // mismatch the early return skips only startPlayback, because all listeners are
                // set by then.
                VoiceMessagesFragment voiceMessagesFragment = this.activePlayer;
                if (voiceMessagesFragment != null) {
                    String str3 = voiceMessagesFragment.currentMessageId;
                    if (!str.equals(str3)) {
                        Logger2.debug("i", ("inconsistent state (visible:" + str + ", active:" + str3 + ")"));
                        return;
                    }
                    voiceMessagesFragment.startPlayback();
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type 1 matches expanded items. Every control field is looked up here, because
        // ExpandedRecordingHolder's constructor leaves them null.
        if (i == 1) {
            View inflate = androidx.savedstate.SavedStateHelpers.inflateView(viewGroup, 2131493380, viewGroup, false);
            ExpandedRecordingHolder vh1 = new ExpandedRecordingHolder(inflate);
            vh1.seekBar = (UMSSeekBar) inflate.findViewById(2131297816);
            vh1.restartButton = (ImageView) inflate.findViewById(2131297046);
            vh1.forwardButton = (ImageView) inflate.findViewById(2131297174);
            vh1.backwardButton = (ImageView) inflate.findViewById(2131297173);
            vh1.playButton = (ImageView) inflate.findViewById(2131297156);
            vh1.positionText = (TextView) inflate.findViewById(2131297965);
            vh1.deleteButton = (ImageView) inflate.findViewById(2131297065);
            vh1.downloadButton = (ImageView) inflate.findViewById(2131297117);
            vh1.progressView = inflate.findViewById(2131297687);
            vh1.stopButton = inflate.findViewById(2131297256);
            return vh1;
        }
        return new CollapsedRecordingHolder(androidx.savedstate.SavedStateHelpers.inflateView(viewGroup, 2131493379, viewGroup, false));
    }
}
