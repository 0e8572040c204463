package app.communication;

/**
 * Start and stop callbacks. onStop2 is the stop counterpart of onStart.
 */
public interface LifecycleObserver2 {

    void onStart();

    void onStop2();
} // LifecycleObserver2
