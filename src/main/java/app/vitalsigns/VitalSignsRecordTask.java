/*
 * Runnable that passes a score Style and its ServerError to the vitals module's current activity.
 * Mode 0 reports a newly calculated score and any other mode an existing one. The activity is read
 * when the task runs, and the call is skipped if none is attached.
 */
package app.vitalsigns;

import app.error.ServerError;
import app.style.Style;

import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule;

public final class VitalSignsRecordTask implements Runnable {
    public final int mode;
    public final VSModule module;
    /**
     * Passed as it is to whichever score callback run picks.
     */
    public final Style style;
    public final ServerError callback;

    public VitalSignsRecordTask(VSModule vsModule, Style style, ServerError serverError, int mode) {
        this.mode = mode;
        this.module = vsModule;
        this.style = style;
        this.callback = serverError;
    }

    @Override
    public final void run() {
        VSActivity activity;
        ServerError serverError = this.callback;
        switch (this.mode) {
            case 0:
                activity = this.module.activity;
                if (activity != null) {
                    activity.onVSScoreCalculated(this.style, serverError);
                    return;
                }
                return;
            default:
                activity = this.module.activity;
                if (activity != null) {
                    activity.onVSExistingScoreCalculated(this.style, serverError);
                    return;
                }
                return;
        }
    }
}
