/*
 * Delivers the outcome of a user-started device attach or detach to the ID screen. The activity is
 * looked up from the module when the runnable runs, so a screen that has gone by then receives
 * nothing.
 */
package app.identity;

import app.error.ServerError;

import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;

/**
 * Forwards a server error to the current IDActivity. Types 0 and 1 both call onDeviceAttachedByUser; type
 * 2 and any other value call onDeviceDetachedByUser. Nothing happens when the module has no activity.
 */
public final class IdActivityRunnable implements Runnable {
    public final int type;

    public final IDModule module;

    public final ServerError error;

    /**
     * The type only decides between the attach and detach callbacks; the error is handed over as
     * given.
     */
    public IdActivityRunnable(IDModule iDModule, ServerError serverError, int i) {
        this.type = i;
        this.module = iDModule;
        this.error = serverError;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                IDActivity activity = this.module.activity;
                if (activity != null) {
                    activity.onDeviceAttachedByUser(this.error);
                    return;
                }
                return;
            }
            case 1: {
                IDActivity activity = this.module.activity;
                if (activity != null) {
                    activity.onDeviceAttachedByUser(this.error);
                    return;
                }
                return;
            }
            case 2: {
                IDActivity activity = this.module.activity;
                if (activity != null) {
                    activity.onDeviceDetachedByUser(this.error);
                    return;
                }
                return;
            }
            default: {
                IDActivity activity = this.module.activity;
                if (activity != null) {
                    activity.onDeviceDetachedByUser(this.error);
                    return;
                }
                return;
            }
        }
    }
}
