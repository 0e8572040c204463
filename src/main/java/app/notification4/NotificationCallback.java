package app.notification4;

import app.events.EventListener;

/**
 * Keeps the controller reference; reset events and plain dismissals are ignored.
 */
public final class NotificationCallback implements EventListener, app.listener.EventListener {
    public final MainNotifications controller;

    public NotificationCallback(MainNotifications mainNotifications) {
        this.controller = mainNotifications;
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void onDismissed() {
    }
}
