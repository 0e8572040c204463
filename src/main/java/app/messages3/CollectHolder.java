/*
 * Response type that carries one RecordingStatus in collect, which stays null until assigned.
 */
package app.messages3;

import recordingstatus.RecordingStatus;

public final class CollectHolder extends xml.CommandResponse {
    public RecordingStatus collect = null;
}
