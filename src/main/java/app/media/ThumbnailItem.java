/*
 * Media entry describing one thumbnail or full file, with an optional ProgressListener.
 */
package app.media;

public final class ThumbnailItem extends MediaEntry {

    public String id;
    public boolean thumb;
    public String label;
    public String file;
    public app.media.ProgressListener listener;

    @Override
    public final String toString() {
        // Uses only the listener's simple class name, or "null", so none of the listener's own
        // state enters the string.
        String listener = this.listener == null ? "null" : this.listener.getClass().getSimpleName();
        return "{id: " + id + ", isThumb: " + thumb + ", file: " + file + ", listener: " + listener + "}";
    }
}
