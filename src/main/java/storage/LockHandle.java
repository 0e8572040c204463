package storage;

/**
 * A lock that a caller takes with lock2 and gives back with unlock2 on the same thread.
 */
public interface LockHandle {
    void lock2();

    void unlock2();
}
