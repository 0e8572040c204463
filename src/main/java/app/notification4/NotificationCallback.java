package app.notification4;

import app.events.EventListener;

/**
 * Keeps the controller reference; reset events are ignored.
 */
public final class NotificationCallback implements EventListener {
    public final MainNotifications controller;

    public NotificationCallback(MainNotifications mainNotifications) {
        this.controller = mainNotifications;
    }

    @Override
    public final void onReset() {
    }
}
