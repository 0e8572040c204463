/*
 * Refreshes the owning voice-messages fragment's list when run. The action code set at
 * construction picks a branch, and every branch, including an unknown code, calls
 * notifyDataSetChanged on the fragment's messagesAdapter.
 */
package app.voice;

public final class NotifyRunnable implements Runnable {
    public final int action;
    public final VoiceMessagesFragment owner;

    public NotifyRunnable(VoiceMessagesFragment fragment, int i) {
        this.action = i;
        this.owner = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.owner.messagesAdapter.notifyDataSetChanged();
                return;
            case 1:
                this.owner.messagesAdapter.notifyDataSetChanged();
                return;
            default:
                this.owner.messagesAdapter.notifyDataSetChanged();
                return;
        }
    }
}
