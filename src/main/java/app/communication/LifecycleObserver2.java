package app.communication;

/**
 * Reliability callbacks: the service reports whether the system is reliable again or not.
 */
public interface LifecycleObserver2 {

    void onSystemReliable();

    void onSystemUnreliable();
} // LifecycleObserver2
