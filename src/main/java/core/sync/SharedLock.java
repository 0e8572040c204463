package core.sync;

/**
 * One process-wide monitor. All code that synchronizes on it shares a single lock.
 */
public abstract class SharedLock {

    /*
    Shared monitor object used for synchronization.
     */
    public static final Object lock = new Object();

}
