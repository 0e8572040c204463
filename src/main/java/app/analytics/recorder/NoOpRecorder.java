/*
 * Fallback Recorder held by EventRecorder.instance before build and after reset, so static calls
 * always have a target.
 */
package app.analytics.recorder;

import com.dorsaza.app.digistatmobile.modules.analytics.AnalyticsModule;
import com.dorsaza.commonlib.analytics.model.Event;

import app.lifecycle.ActivityLifecycleTracker;

import java.util.HashMap;

// Default recorder that ignores every call
public final class NoOpRecorder implements Recorder {

    @Override
    public final void addModule(AnalyticsModule module) {
    }

    @Override
    public final void cancel() {
    }

    @Override
    public final void setUser(String username) {
    }

    @Override
    public final boolean persist(Event event) {
        // Reports success even though nothing is stored.
        return true;
    }

    @Override
    public final void resetCategories(int commands) {
    }

    @Override
    public final void stopTracking(String key, HashMap extra) {
    }

    @Override
    public final Event takeEvent(String key) {
        return null;
    }

    @Override
    public final void startTracking(String key, String duration, Event event) {
    }

    @Override
    public final void track(ActivityLifecycleTracker lifecycle) {
    }

    @Override
    public final boolean isConnected() {
        // Reports a connection although nothing is ever sent.
        return true;
    }

    @Override
    public final boolean isRunning() {
        // Returning false lets build skip stopping and uploading this recorder.
        return false;
    }

    @Override
    public final void upload() {
    }

    @Override
    public final void stop() {
    }
}
