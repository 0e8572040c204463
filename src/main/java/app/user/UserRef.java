package app.user;

public final class UserRef extends app.messaging.CommandResponse {
    /**
     * Stays null until assigned; nothing here sets a default.
     */
    public String userId;
}
