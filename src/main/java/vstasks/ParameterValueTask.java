package vstasks;

import app.error.ServerError;

import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule;

/**
 * Hands a parameter value that the server sent to the module's vital signs screen; posted to the
 * main thread.
 */
public final class ParameterValueTask implements Runnable {
    private final VSModule module;
    private final String patientKey;
    private final String datasetId;
    private final String parameterId;
    private final String value;
    private final String text;
    private final String time;
    private final String extra;
    private final ServerError error;

    public ParameterValueTask(VSModule module, String patientKey, String datasetId, String parameterId,
                              String value, String text, String time, String extra, ServerError error) {
        this.module = module;
        this.patientKey = patientKey;
        this.datasetId = datasetId;
        this.parameterId = parameterId;
        this.value = value;
        this.text = text;
        this.time = time;
        this.extra = extra;
        this.error = error;
    }

    @Override
    public final void run() {
        VSActivity listener = this.module.activity;
        if (listener != null) {
            listener.onVSGetParameterValue(this.patientKey, this.datasetId, this.parameterId, this.value,
                    this.text, this.time, this.extra, this.error);
        }
    }
}
