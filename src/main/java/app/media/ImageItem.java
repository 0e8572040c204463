/*
 * Media entry with title, subtitle and path text, plus an optional LoadListener that starts as
 * null.
 */
package app.media;

public final class ImageItem extends MediaEntry {

    public String title;
    public String subtitle;
    public String path;
    public LoadListener listener = null;
}
