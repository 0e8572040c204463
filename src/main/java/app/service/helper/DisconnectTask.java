/*
 * Runs one disconnect-related notification from the service. Mode 0 passes the error to the
 * session activity as a user update, and any other mode passes it to the bound activity as a
 * disconnection, logging at debug level when no bound activity is attached. Mode 0 with no session
 * activity does nothing at all.
 */
package app.service.helper;

import app.archive.Logger2;
import app.error.ErrorInfo;

import com.dorsaza.app.digistatmobile.service.DGMService;

import session.UserSessionListener;

public final class DisconnectTask implements Runnable {

    public final int mode;
    public final DGMService service;
    public final ErrorInfo error;

    public DisconnectTask(DGMService service, ErrorInfo error, int mode) {
        this.mode = mode;
        this.service = service;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                if ( service.activity != null ) {
                    ((UserSessionListener) service.activity).onUserUpdated(error);
                }
                break;
            }

            default: {
                if(service.boundActivity != null) {
                    ((DGMServiceListener) service.boundActivity).onDisconnected(error);
                } else {
                    Logger2.debug("DGMService", "onDisconnected: WARN: No listener attached");
                }
                break;
            }
        }
    }
}
