package session;

import app.error.ErrorInfo;
import app.error.ServerError;
import Y3.UserInfo;
import app.user.UserRef;

import java.util.HashMap;
import java.util.Map;

/**
 * Results of the user's session (login, logout, badge and verification) that the service passes
 * to its bound screen and to the modules that follow the user. Each one overrides those it uses.
 */
public interface UserSessionListener {
    default void onLoginCompleted(ErrorInfo error) {
    }

    default void onAutomaticLoginCompleted(ServerError error) {
    }

    default void onLogout(ErrorInfo error) {
    }

    default void onUserUpdated(ErrorInfo error) {
    }

    default void onUserVerified(UserInfo user, HashMap userSettings, ServerError error) {
    }

    default void onUserBadgeSet(UserRef user, ServerError error) {
    }

    default void onUserBadgeRemoved(ServerError error) {
    }

    default void onUserUniteAssignmentsReceived(Map userUniteAssignments) {
    }
}
