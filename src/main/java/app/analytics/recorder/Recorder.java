/*
 * Operations shared by EventRecorder and NoOpRecorder, so EventRecorder.instance can switch
 * between a working recorder and one that does nothing without callers changing.
 */
package app.analytics.recorder;

import com.dorsaza.app.digistatmobile.modules.analytics.AnalyticsModule;
import com.dorsaza.commonlib.analytics.model.Event;

import app.lifecycle.ActivityLifecycleTracker;

import java.util.HashMap;

public interface Recorder {

    void addModule(AnalyticsModule module);

    void cancel();

    void setUser(String user);

    boolean persist(Event event);

    void resetCategories(int commands);

    void stopTracking(String key, HashMap extra);

    Event takeEvent(String key);

    /**
     * durationKey names the measure that stopTracking fills in.
     */
    void startTracking(String key, String durationKey, Event event);

    void track(ActivityLifecycleTracker lifecycle);

    boolean isConnected();

    boolean isRunning();

    void upload();

    void stop();
}
