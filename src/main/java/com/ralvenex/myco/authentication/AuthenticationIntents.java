package com.ralvenex.myco.authentication;

import android.content.Context;
import android.content.Intent;

/**
 * Intents by which the device's login service reports and is asked for the login state.
 */
public final class AuthenticationIntents {

    public static final String ACTION_AUTHENTICATION_STATE = "com.ralvenex.myco.authentication.ACTION_AUTHENTICATION_STATE";
    public static final String ACTION_REQUEST_AUTHENTICATION_STATE = "com.ralvenex.myco.authentication.ACTION_REQUEST_AUTHENTICATION_STATE";
    public static final String EXTRA_AUTHENTICATED = "com.ralvenex.myco.authentication.extra.AUTHENTICATED";
    public static final String EXTRA_MANUAL_LOGOUT_SUPPORTED = "com.ralvenex.myco.authentication.extra.MANUAL_LOGOUT_SUPPORTED";
    public static final String EXTRA_USER_ID = "com.ralvenex.myco.authentication.extra.USER_ID";
    public static final String EXTRA_FIRST_NAME = "com.ralvenex.myco.authentication.extra.FIRST_NAME";
    public static final String EXTRA_LAST_NAME = "com.ralvenex.myco.authentication.extra.LAST_NAME";
    public static final String EXTRA_VOIP_PHONE_NUMBER = "com.ralvenex.myco.authentication.extra.VOIP_PHONE_NUMBER";
    public static final String EXTRA_CALL_ID = "com.ralvenex.myco.authentication.extra.CALL_ID";

    private AuthenticationIntents() {
    }

    /**
     * @return the state an ACTION_AUTHENTICATION_STATE intent carries, or null for any other intent.
     */
    public static AuthenticationState getAuthenticationStateFrom(Intent intent) {
        if (intent == null || !ACTION_AUTHENTICATION_STATE.equals(intent.getAction())
                || !intent.hasExtra(EXTRA_AUTHENTICATED)) {
            return null;
        }
        boolean authenticated = intent.getBooleanExtra(EXTRA_AUTHENTICATED, false);
        AuthenticationState.User user = null;
        if (authenticated) {
            user = new AuthenticationState.User(intent.getStringExtra(EXTRA_USER_ID),
                    intent.getStringExtra(EXTRA_FIRST_NAME), intent.getStringExtra(EXTRA_LAST_NAME),
                    intent.getStringExtra(EXTRA_VOIP_PHONE_NUMBER), intent.getStringExtra(EXTRA_CALL_ID));
        }
        return new AuthenticationState(authenticated,
                intent.getBooleanExtra(EXTRA_MANUAL_LOGOUT_SUPPORTED, false), user);
    }

    /**
     * Asks the login service to broadcast the current state.
     */
    public static void requestAuthenticationState(Context context) {
        context.sendBroadcast(new Intent(ACTION_REQUEST_AUTHENTICATION_STATE));
    }
}
