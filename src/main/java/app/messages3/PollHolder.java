package app.messages3;

public final class PollHolder extends app.messaging.CommandResponse {
}
