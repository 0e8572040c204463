/*
 * Response type whose status is a new RecordingStatus created in the constructor, so it is
 * non-null from the start.
 */
package app.messages3;

import recordingstatus.RecordingStatus;

public final class CollectStatusHolder extends xml.CommandResponse {
    public RecordingStatus status = null;

    public CollectStatusHolder() { super(); status = new RecordingStatus(); }
}
