package com.ralvenex.myco.authentication;

/**
 * The device's login state: whether a user is logged in, who, and whether a manual logout is
 * allowed.
 */
public final class AuthenticationState {

    /**
     * The logged-in user as the device reports it.
     */
    public static final class User {
        private final String userId;
        private final String firstName;
        private final String lastName;
        private final String voipPhoneNumber;
        private final String uniteMessagingCallId;

        public User(String userId, String firstName, String lastName, String voipPhoneNumber, String uniteMessagingCallId) {
            this.userId = userId;
            this.firstName = firstName;
            this.lastName = lastName;
            this.voipPhoneNumber = voipPhoneNumber;
            this.uniteMessagingCallId = uniteMessagingCallId;
        }

        public final String getUserId() {
            return this.userId;
        }

        public final String getFirstName() {
            return this.firstName;
        }

        public final String getLastName() {
            return this.lastName;
        }

        public final String getVoipPhoneNumber() {
            return this.voipPhoneNumber;
        }

        public final String getUniteMessagingCallId() {
            return this.uniteMessagingCallId;
        }
    }

    private final boolean authenticated;
    private final boolean manualLogoutSupported;
    private final User authenticatedUser;

    public AuthenticationState(boolean authenticated, boolean manualLogoutSupported, User authenticatedUser) {
        this.authenticated = authenticated;
        this.manualLogoutSupported = manualLogoutSupported;
        this.authenticatedUser = authenticatedUser;
    }

    public final boolean isAuthenticated() {
        return this.authenticated;
    }

    public final boolean isManualLogoutSupported() {
        return this.manualLogoutSupported;
    }

    public final User getAuthenticatedUser() {
        return this.authenticatedUser;
    }
}
