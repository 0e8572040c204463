package app.events;

/**
 * Told when the notifications it watches are reset.
 */
public interface EventListener {
    void onReset();
}
