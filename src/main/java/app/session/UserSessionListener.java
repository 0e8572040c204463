package app.session;

import app.error.ErrorInfo;
import app.error.ServerError;
import app.user.UserRef;
import session.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Results that the User module reports to the service for the session it runs: login, logout,
 * user update, Unite assignments, badge and user verification.
 */
public interface UserSessionListener {
    void onLoginCompleted(ErrorInfo error);

    void onAutomaticLoginCompleted(ServerError error);

    void onLogoutCompleted(ErrorInfo error);

    void onUserUpdatedCompleted(ErrorInfo error);

    void onUserUniteAssignmentsReceived(Map assignments);

    void onUpdateUserUniteAssignmentsReceived(Map updatedAssignments);

    void onUserBadgeSet(UserRef user, ServerError error);

    void onUserBadgeRemoved(ServerError error);

    void onUserVerified(UserInfo user, HashMap userSettings, ServerError error);
}
