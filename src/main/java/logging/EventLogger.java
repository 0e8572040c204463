package logging;

/**
 * A target that Logger2 registers by name and hands each log entry to.
 */
public interface EventLogger {
}
