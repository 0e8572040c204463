package app.communication;

/**
 * What the service tells its activity when the system turns reliable or unreliable.
 */
public interface LifecycleObserver2 {

    void onSystemReliable();

    void onSystemUnreliable();
} // LifecycleObserver2
