/*
 * Empty CommandResponse subtype; it only calls the parent constructor and adds no state.
 */
package app.messages2;

import xml.CommandResponse;

public final class ImageLoaderTask extends CommandResponse {
    public ImageLoaderTask() {
        super();
    }
}
