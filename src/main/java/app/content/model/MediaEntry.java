/*
 * Media record built on BaseRecord with 0, adding a raw media type.
 */
package app.content.model;

import app.dataset.BaseRecord;

public final class MediaEntry extends BaseRecord {
    public int mediaType;

    public MediaEntry() {
        super(0);
    }
}
