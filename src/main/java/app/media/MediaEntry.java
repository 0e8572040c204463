package app.media;

/** Base class to be used for media items.
 **/
public abstract class MediaEntry {
    /**
     * Stays 0 until a caller records an update time.
     */
    public long lastUpdated = 0;
}
