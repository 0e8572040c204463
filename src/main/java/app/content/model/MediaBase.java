package app.content.model;

/**
 * Basic elements of a media item
 */
public abstract class MediaBase {
    public String mediaId;
    public String filename;
    /**
     * Type 1 unless changed; MediaItem sets it in its constructor.
     */
    public int mediaType = 1;
}
