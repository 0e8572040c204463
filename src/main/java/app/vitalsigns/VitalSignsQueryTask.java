/*
 * Runnable that forwards a dataset query's patient, dataset, date range, type and ServerError to
 * the vitals module's current activity. Mode 0 calls onVSEnableDatasetNotification. Modes 1, 2, 3
 * and any other value all call onVSGetScoreValue with the same arguments, and the boolean it
 * returns is discarded.
 */
package app.vitalsigns;

import app.error.ServerError;

import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule;

public final class VitalSignsQueryTask implements Runnable {
    /**
     * Only 0 gives different behaviour; every other value leads to the score-value callback.
     */
    public final int mode;
    public final VSModule module;
    public final String patientId;
    public final String datasetId;
    public final String startDate;
    public final String endDate;
    public final String type;
    public final ServerError callback;

    /**
     * The strings are passed through unchanged, in the order patientId, datasetId, startDate,
     * endDate, type.
     */
    public VitalSignsQueryTask(VSModule vsModule, String patientId, String datasetId, String startDate, String endDate, String type, ServerError serverError, int mode) {
        this.mode = mode;
        this.module = vsModule;
        this.patientId = patientId;
        this.datasetId = datasetId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.type = type;
        this.callback = serverError;
    }

    @Override
    public final void run() {
        VSActivity activity;
        switch (this.mode) {
            case 0:
                // activity is dereferenced directly in every branch.
                activity = this.module.activity;
                activity.onVSEnableDatasetNotification(this.patientId, this.datasetId, this.startDate, this.endDate, this.type, this.callback);
                return;
            case 1:
                activity = this.module.activity;
                activity.onVSGetScoreValue(this.patientId, this.datasetId, this.startDate, this.endDate, this.type, this.callback);
                return;
            case 2:
                activity = this.module.activity;
                activity.onVSGetScoreValue(this.patientId, this.datasetId, this.startDate, this.endDate, this.type, this.callback);
                return;
            case 3:
                activity = this.module.activity;
                activity.onVSGetScoreValue(this.patientId, this.datasetId, this.startDate, this.endDate, this.type, this.callback);
                return;
            default:
                activity = this.module.activity;
                activity.onVSGetScoreValue(this.patientId, this.datasetId, this.startDate, this.endDate, this.type, this.callback);
                return;
        }
    }
}
