/*
 * Finishes a voice message download for a TaskDispatcher whose primary slot holds the message row
 * (VoiceMessageItem) and whose secondary slot holds the VoiceMessagesFragment. Action 0 clears the
 * row's downloading flag and refreshes the list. Any other action starts playback, but only if the
 * downloaded message is still the fragment's selected one and the row is bound as expanded.
 */
package app.voice;

import app.ui.dispatch.TaskDispatcher;
import app.voice.model.VoiceMessageItem;

public final class TaskRunnable implements Runnable {
    public final int action;
    public final TaskDispatcher owner;

    public TaskRunnable(TaskDispatcher dispatcher, int i) {
        this.action = i;
        this.owner = dispatcher;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                VoiceMessageItem primary = (VoiceMessageItem) this.owner.primary;
                primary.downloading.set(false);
                ((VoiceMessagesFragment) this.owner.secondary).messagesAdapter.notifyDataSetChanged();
                return;
            default:
                TaskDispatcher dispatcher = this.owner;
                // The ids are compared ignoring case. A null or empty current id means nothing is
                // selected, so the task ends without playing.
                if (((VoiceMessagesFragment) dispatcher.secondary).currentMessageId == null || ((VoiceMessagesFragment) dispatcher.secondary).currentMessageId.isEmpty() || !((VoiceMessagesFragment) this.owner.secondary).currentMessageId.equalsIgnoreCase(((VoiceMessageItem) this.owner.primary).message.id)) {
                    return;
                } else if (((VoiceMessageItem) this.owner.primary).seekBar == null) {
                    // The download ended before the row was bound as expanded: the bind enables the play
                    // button, and its tap starts playback.
                    return;
                } else {
                    // The finally block hides the progress view (8 is View.GONE) even if
                    // startPlayback throws, so the row never keeps showing progress.
                    try {
                        ((VoiceMessagesFragment) this.owner.secondary).startPlayback();
                        ((VoiceMessageItem) this.owner.primary).playButton.setEnabled(true);
                        return;
                    } finally {
                        ((VoiceMessageItem) this.owner.primary).progressView.setVisibility(8);
                    }
                }
        }
    }
}
