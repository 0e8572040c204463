/*
 * Runnable that hands a list result and its ServerError to the vitals module's current activity
 * and picks the callback by mode. Mode 0 reports expired actual datasets, 1 reports datasets
 * ready, 2 reports all dataset parameters, and any other value reports all datasets. The activity
 * is read when the task runs, and when it is null the list is not delivered.
 */
package app.vitalsigns;

import app.error.ServerError;

import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule;

import java.util.ArrayList;

public final class VitalSignsDispatchTask implements Runnable {
    public final int mode;
    public final VSModule module;
    /**
     * A raw list passed on as it is; run never reads or changes it.
     */
    public final ArrayList list;
    public final ServerError callback;

    public VitalSignsDispatchTask(VSModule vsModule, ArrayList list, ServerError serverError, int mode) {
        this.mode = mode;
        this.module = vsModule;
        this.list = list;
        this.callback = serverError;
    }

    @Override
    public final void run() {
        ServerError serverError = this.callback;
        ArrayList list = this.list;
        VSActivity activity;
        switch (this.mode) {
            case 0:
                // Each branch reads module.activity again at run time.
                activity = this.module.activity;
                if (activity != null) {
                    activity.onVSActualDatasetsExpired(list, serverError);
                    return;
                }
                return;
            case 1:
                // This branch drops results when no activity is attached.
                activity = this.module.activity;
                if (activity != null) {
                    activity.onVSGetDatasetsReady(list, serverError);
                }
                return;
            case 2:
                activity = this.module.activity;
                if (activity != null) {
                    activity.onVSGetAllDatasetParameters(list, serverError);
                    return;
                }
                return;
            default:
                activity = this.module.activity;
                if (activity != null) {
                    activity.onVSGetAllDatasets(list, serverError);
                    return;
                }
                return;
        }
    }
}
