/*
 * Notifies the bound activity of a navigation-related change selected by mode: 0 reports a new
 * navigation configuration and every other value a rack visibility change. With no bound activity
 * the event is not queued or retried; it is only written to the verbose log.
 */
package app.service.helper;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.service.DGMService;

public final class NavigationEventTask implements Runnable {

    public final int mode;
    public final DGMService service;

    public NavigationEventTask(DGMService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                if (service.boundActivity != null) {
                    ((DGMServiceListener) service.boundActivity).onNavigationConfigChange();
                } else {
                    Logger2.verbose("DGMService", "onNavigationConfigChange: no listener attached on this event");
                }
                break;
            }

            default: {
                if (service.boundActivity != null) {
                    ((DGMServiceListener) service.boundActivity).onShowRackVisibilityChange();
                } else {
                    Logger2.verbose("DGMService", "onShowRackVisibilityChange: no listener attached on this event");
                }
                break;
            }
        }
    }
}
