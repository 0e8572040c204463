package app.messages3;

public final class SyncHolder extends app.messaging.CommandResponse {
}
