package app.auth;

import com.ralvenex.myco.authentication.AuthenticationState;

/**
 * Told when the device's authentication state changes.
 */
public interface AuthStateListener {
    void onAuthenticationStateChanged(AuthenticationState state);
}
