/*
 * Runnable that delivers a dataset result to the vitals module's current activity. Mode 0 reports
 * an edit and any other mode reports an error, each with the stored ServerError. The activity is
 * looked up when the task runs, and the call is skipped when none is attached.
 */
package app.vitalsigns;

import app.error.ServerError;

import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule;

public final class VitalSignsCallTask implements Runnable {
    public final int mode;
    public final VSModule module;
    public final ServerError callback;

    public VitalSignsCallTask(VSModule vsModule, ServerError serverError, int mode) {
        this.mode = mode;
        this.module = vsModule;
        this.callback = serverError;
    }

    @Override
    public final void run() {
        ServerError serverError = this.callback;
        VSActivity activity;
        switch (this.mode) {
            case 0:
                // Read at run time, not at construction.
                activity = this.module.activity;
                if (activity != null) {
                    activity.onVSDatasetEdited(serverError);
                    return;
                }
                return;
            default:
                activity = this.module.activity;
                if (activity != null) {
                    activity.onVSDatasetError(serverError);
                }
                return;
        }
    }
}
