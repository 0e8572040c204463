package swipecallbacks;

import app.listener.EventListener;
import app.notification.SwipeNotificationManager;

/**
 * Told by a module's swipe receiver that the user swiped its alarm notification away; the
 * manager then stops the alarm sound.
 */
public final class SwipeCallback implements EventListener {
    public final int kind;
    public final SwipeNotificationManager manager;

    public SwipeCallback(int kind, SwipeNotificationManager manager) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void onDismissed() {
        this.manager.stopAudio();
    }
}
