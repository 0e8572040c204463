/*
 * Delivers one boolean status change from the service to the listener that the mode selects. Mode
 * 0 goes to the connectivity listener as a battery charge change, mode 1 to the bound activity as
 * an anonymize change, and any other mode to the bound activity as a show-label change. When the
 * chosen listener field is null, each branch writes a verbose log line instead of calling it.
 */
package app.service.helper;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.service.DGMService;

import events.UserEventListener;

// Status change reporters with boolean argument
public final class BooleanStatusTask implements Runnable {

    /**
     * Picks the branch in run; values other than 0 and 1, negative ones included, all reach the
     * show-label notification.
     */
    public final int mode;
    public final DGMService service;
    public final boolean value;

    public BooleanStatusTask(DGMService service, boolean value, int mode) {
        this.mode = mode;
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                if ( (service.connectivityListener) != null )
                    ((UserEventListener) service.connectivityListener).onBatteryChargeStatusChange(value);
                else
                    Logger2.verbose("DGMService", "onBatteryChargeStatusChange: no listener attached on this event");
                break;
            }

            case 1: {
                if ( service.boundActivity != null ) {
                    ((DGMServiceListener) service.boundActivity).onAnonymizeStatusChange(value);
                } else {
                    Logger2.verbose("DGMService", "onAnonymizeStatusChange: no listener attached on this event");
                }
                break;
            }

            default: {
                if ( service.boundActivity != null ) {
                    ((DGMServiceListener) service.boundActivity).onShowDISLabelChange(value);
                } else {
                    Logger2.verbose("DGMService", "onShowDISLabelChange: no listener attached on this event");
                }
                break;
            }
        }
    }
}
