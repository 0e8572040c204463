package app.messages3;

import recordingstatus.RecordingStatus;

public final class CollectStatusHolder extends app.messaging.CommandResponse {
    public RecordingStatus status = null;

    public CollectStatusHolder() { super(); status = new RecordingStatus(); }
}
