package audio;

/**
 * Whether the alarm sound plays.
 */
public enum AudioStatus {
    STOPPED,
    PLAYING
}
