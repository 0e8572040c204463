/*
 * Receives the end of an image load: either a cancel or the item with any error.
 */
package app.media;

import app.error.ErrorInfo;

public interface LoadListener {

    public void onCancel();

    public void onLoaded(ImageItem item, ErrorInfo error);
}
