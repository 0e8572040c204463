package app.logging;

/** One log line queued for a log listener: its level, tag and message. */
public final class LogEntry {
    public int level;
    public String tag;
    public String message;
}
