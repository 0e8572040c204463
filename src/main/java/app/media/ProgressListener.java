/*
 * Receives a timeout for one thumbnail item, or a result carrying any error.
 */
package app.media;

import app.error.ErrorInfo;

public interface ProgressListener {

    public void onResourceTimeout(app.media.ThumbnailItem item);

    public void onResult(ErrorInfo error);
}
