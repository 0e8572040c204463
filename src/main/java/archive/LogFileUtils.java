package archive;

/**
 * Shared lock that every reader and writer of the log files holds, so that a log archive is never
 * taken while a file is written.
 */
public final class LogFileUtils {
    public static final Object lock = new Object();

    private LogFileUtils() {
    }
}
