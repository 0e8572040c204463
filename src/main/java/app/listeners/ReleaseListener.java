package app.listeners;

/** Told when a subscription it holds is let go. */
public interface ReleaseListener {
    void onRelease();
}
