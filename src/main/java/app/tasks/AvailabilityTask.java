package app.tasks;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.service.DGMService;

/**
 * Tells the main screen, on the main thread, whether the device may be made available.
 */
public final class AvailabilityTask implements Runnable {
    public final DGMService service;
    public final boolean value;
    public final int mode;

    public AvailabilityTask(DGMService service, boolean value, int mode) {
        this.service = service;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (this.service.mainActivity != null) {
            this.service.mainActivity.onEnableAvailabilityChange(this.value);
        } else {
            Logger2.verbose("DGMService", "onEnableAvailabilityChange: no listener attached on this event");
        }
    }
}
