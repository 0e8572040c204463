/*
 * Configures and installs the shared EventRecorder: callers set the public fields, then build
 * replaces the current instance and starts the new one. The default intervals match
 * EventRecorder's own.
 */
package app.analytics.recorder;

import com.dorsaza.app.digistatmobile.modules.analytics.AnalyticsModule;

import analytics.AnalyticsUploader;
import app.tracking.Tracker;
import storage.EventStorage;

import java.util.ArrayList;

public final class EventRecorderBuilder {

    public final Tracker config;
    public EventStorage storage = null;
    public AnalyticsUploader uploader = null;
    public final ArrayList modules = new ArrayList();
    public int updateInterval = 1;
    public int uploadInterval = 60;

    public EventRecorderBuilder(Tracker config) {

        this.config = config;
    }

    public EventRecorder build() {

        // Uses the same lock as EventRecorder.reset, and the old recorder's stop and upload run on
        // this thread before the new one takes over.
        synchronized (EventRecorder.instance) {

            // a running recorder is stopped and flushed before it is replaced
            if (EventRecorder.instance.get() != null && ((Recorder) EventRecorder.instance.get()).isRunning()) {
                ((Recorder) EventRecorder.instance.get()).stop();
                ((Recorder) EventRecorder.instance.get()).upload();
            }
            EventRecorder recorder = new EventRecorder();
            recorder.storage.set(this.storage);
            recorder.uploader.set(this.uploader);
            recorder.updateInterval.set(this.updateInterval);
            recorder.uploadInterval.set(this.uploadInterval);
            for (AnalyticsModule module : (ArrayList<AnalyticsModule>) this.modules) {
                recorder.addModule(module);
            }
            // config must be set before start, because persist reads it for every event and fails
            // without it.
            recorder.config.set(config);
            EventRecorder.instance.set(recorder);
            recorder.start();
            return recorder;
        }
    }
}
