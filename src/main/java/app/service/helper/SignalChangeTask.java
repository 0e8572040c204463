/*
 * Passes one integer level from the service to a listener picked by mode: 0 forwards it to the
 * auth listener's onProgress, and any other value forwards it to the connectivity listener as a
 * battery level change. A missing listener in either branch leads to a verbose log entry rather
 * than a call.
 */
package app.service.helper;

import app.archive.Logger2;
import app.quareria.service.UploadCallback;

import com.dorsaza.app.digistatmobile.service.DGMService;

import events.UserEventListener;

// Wi-Fi signal and battery level change reporters — single-argument update calls
public final class SignalChangeTask implements Runnable {

    public final int mode;
    public final DGMService service;
    /**
     * Passed through as is; no range is checked here.
     */
    public final int level;

    public SignalChangeTask(DGMService service, int level, int mode) {
        this.mode = mode;
        this.service = service;
        this.level = level;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                if (service.authListener != null) {
                    ((UploadCallback) service.authListener).onProgress(level);
                } else {
                    Logger2.verbose("DGMService", "onWifiSignalChange: no listener attached on this event");
                }
                break;
            }

            default: {
                if ((service.connectivityListener) != null)
                    ((UserEventListener) service.connectivityListener).onBatteryLevelChange(level);
                else
                    Logger2.verbose("DGMService", "onBatteryRegular: no listener attached on this event");
                break;
            }
        }
    }
}
