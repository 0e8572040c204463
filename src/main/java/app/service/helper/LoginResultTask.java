/*
 * Delivers the server result of a session operation to the service's session activity, choosing
 * the callback by mode: 0 for logout, 1 for badge removal, 2 for automatic login, anything else
 * for a regular login. The result is passed through unchanged. Every branch except badge removal
 * writes a verbose log line when no session activity is attached.
 */
package app.service.helper;

import app.archive.Logger2;
import app.error.ServerError;

import com.dorsaza.app.digistatmobile.service.DGMService;

import session.UserSessionListener;

public final class LoginResultTask implements Runnable {

    /**
     * Unknown values fall into the login-completed branch, so only 0, 1 and 2 pick a different
     * callback.
     */
    public final int mode;
    public final DGMService service;
    public final ServerError result;

    public LoginResultTask(DGMService service, ServerError result, int mode) {
        this.mode = mode;
        this.service = service;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: { // logout completed
                if ( service.activity != null )
                    ((UserSessionListener) service.activity).onLogout(result);
                else
                    Logger2.verbose("DGMService", "onLogoutCompleted: no listener attached on this event");
                return;
            }

            case 1: { // user badge removed
                if ( service.activity != null )
                    ((UserSessionListener) service.activity).onUserBadgeRemoved(result);
                return;
            }

            case 2: { // automatic login result
                if ( service.activity != null )
                    ((UserSessionListener) service.activity).onAutomaticLoginCompleted(result);
                else
                    Logger2.verbose("DGMService", "onAutomaticLoginCompleted: no listener attached on this event");
                return;
            }

            default: { // login result
                if ( service.activity != null )
                    ((UserSessionListener) service.activity).onLoginCompleted(result);
                else
                    Logger2.verbose("DGMService", "onLoginCompleted: no listener attached on this event");
                return;
            }
        }
    }
}
