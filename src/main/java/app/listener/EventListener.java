package app.listener;

/**
 * Told when the user swipes away a notification that a swipe receiver watches.
 */
public interface EventListener {
    void onDismissed();
}
