/*
 * Collects analytics events through one shared recorder kept in instance, which starts as a
 * NoOpRecorder and is replaced by EventRecorderBuilder.build. persist drops an event unless the
 * recorder is running and the event's label is enabled, adds the tags, and hands it to storage.
 * Timed events wait in profilers between startTracking and stopTracking. start hands this recorder
 * to a periodic timer as its update listener, and onUpdate then uploads stored batches and feeds
 * the session list to modules. stop sends a final session batch and clears module state, and
 * cancel records pending timed events as cancelled, stops, and uploads in a background task.
 */
package app.analytics.recorder;

import com.dorsaza.app.digistatmobile.modules.analytics.AnalyticsModule;
import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Measure;

import app.ui.util2.CountdownTimer;
import app.ui.util2.UpdateListener;
import app.lifecycle.ActivityLifecycleTracker;
import app.collections.ViewUtils;
import state.DashboardFilterList;
import session.SessionInfo;
import app.archive.Logger2;
import storage.EventStorage;
import analytics.AnalyticsUploader;
import app.tracking.Tracker;
import app.tracking.EventCategory;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class EventRecorder implements UpdateListener, Recorder {

    /**
     * Timed events keyed by caller-chosen strings; being static, the entries survive replacing the
     * recorder and are shared by whichever instance handles the call.
     */
    public static final ConcurrentHashMap profilers = new ConcurrentHashMap<>();
    /**
     * Starts as a NoOpRecorder so the static helpers can be called before any build; build and
     * reset replace it while holding this object's lock.
     */
    public static final AtomicReference instance = new AtomicReference<>(new NoOpRecorder());

    /**
     * Holds session hits from track, and is also the lock that guards modules in addModule,
     * onUpdate and stop.
     */
    public final DashboardFilterList filterList = new DashboardFilterList(0);
    public final AtomicReference storage = new AtomicReference();
    public final AtomicReference uploader = new AtomicReference();
    /**
     * Seconds between module session sends, compared with >= in onUpdate.
     */
    public final AtomicInteger updateInterval = new AtomicInteger(1);
    /**
     * Seconds between uploads, compared with > in onUpdate, so with 60 and a last upload at 100
     * the next one happens at 161.
     */
    public final AtomicInteger uploadInterval = new AtomicInteger(60);
    /**
     * Epoch seconds as int; starting at 0 makes the first onUpdate upload at once.
     */
    public final AtomicInteger lastUploadTime = new AtomicInteger(0);
    public final AtomicInteger lastUpdateTime = new AtomicInteger(0);
    public final CountdownTimer timer;
    public final AtomicBoolean running;
    public List modules;
    public final AtomicReference config;
    /**
     * Tags added to every persisted event, guarded by synchronizing on the map itself.
     */
    public final HashMap tags;

    public EventRecorder() {

        this.timer = new CountdownTimer();
        this.running = new AtomicBoolean(false);
        this.modules = Collections.synchronizedList(new ArrayList());
        this.config = new AtomicReference();
        this.tags = new HashMap();
    }

    /**
     * Returns whatever instance holds, which may be the NoOpRecorder.
     */
    public static Recorder getInstance() {

        Recorder recorder = (Recorder) instance.get();

        if (recorder == null) {
            throw new NullPointerException("Recorder is null");
        } else {
            return recorder;
        }
    }

    public static void recordEvent(Event event) {
        ((Recorder) instance.get()).persist(event);
    }

    public static void reset() {
        // Uses the same lock as build, so a replace and a reset cannot interleave; the cancelled
        // recorder uploads its data in a background task.
        synchronized (instance) {
            Recorder recorder = (Recorder) instance.get();
            if (recorder != null) {
                recorder.cancel();
            }
            instance.set(new NoOpRecorder());
        }
    }

    public static void setUserFor(String user) {
        // null becomes an empty string, so the USER tag always holds a string.
        if (user == null) user = "";
        ((Recorder) instance.get()).setUser(user);
    }

    public static void startTrackingFor(String key, String durationKey, Event event) {
        ((Recorder) instance.get()).startTracking(key, durationKey, event);
    }

    public static void stopTrackingFor(String key, HashMap extra) {
        ((Recorder) instance.get()).stopTracking(key, extra);
    }

    public static void trackEntry(ActivityLifecycleTracker lifecycle) {
        ((Recorder) instance.get()).track(lifecycle);
    }

    @Override
    public final void addModule(AnalyticsModule module) {

        synchronized (filterList) {
            // Duplicate modules (by equals) are skipped, so each module receives session events
            // once per send.
            if (!modules.contains(module)) {
                modules.add(module);
            }
        }
    }

    @Override
    public final void cancel() {

        // ConcurrentHashMap iterators keep working while takeEvent removes entries, so the loop
        // can empty the map as it goes.
        Iterator iterator = ((AbstractMap) profilers).keySet().iterator();

        // pending profiled events are recorded as cancelled, while the recorder still runs
        while (iterator.hasNext()) {
            String id = (String) iterator.next();
            Event e = this.takeEvent(id);
            if (e != null) {
                e.addMeasure(Measure.CANCEL, 1);
                this.persist(e);
            }
        }
        // stop must come after the loop, because persist returns false once running is cleared.
        this.stop();
        // The upload runs as an AsyncTask off the calling thread, using this recorder's storage
        // and uploader.
        new RecorderTask((EventStorage)storage.get(), (AnalyticsUploader)uploader.get()).execute();
    }

    @Override
    public final void setUser(String username) {

        synchronized (tags) {
            tags.put("USER", username);
        }
    }

    @Override
    public final boolean persist(Event event) {

        try {
            // Events are dropped, not queued, while the recorder is stopped, and callers see
            // false.
            if (!this.running.get()) {
                return false;
            }
            // A missing config throws here and ends in the catch, which returns false.
            Tracker config = (Tracker) this.config.get();
            Enum label = event.toLabel();
            // only events whose label is enabled in the tracker configuration are stored
            if (!config.enabledTypes.contains(label) && !config.sourceFlags.contains(label)) {
                return false;
            }
            // Copies every current tag onto the event, so a later setUser affects only events
            // persisted after it.
            synchronized (tags) {
                Iterator iterator = tags.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry e = (Map.Entry) iterator.next();
                    event.addTag((String) e.getKey(), (String) e.getValue());
                }
            }
            event.trigger();
            return ((EventStorage) storage.get()).store(event);
        }
        catch (Exception e) {
            // Any failure, including a missing storage, is logged and reported as false rather
            // than thrown.
            Logger2.error("d", "EventRecorder:: cannot persist data: " + e.getMessage());
            return false;
        }
    }

    @Override
    public final void resetCategories(int commands) {
        // Clears every enabled label, then re-enables the four standard categories; sourceFlags
        // stay untouched.
        Tracker config = (Tracker) this.config.get();
        config.enabledTypes.clear();
        config.enabledMask = commands;
        config.enableCategory(EventCategory.SYSTEM);
        config.enableCategory(EventCategory.USAGE);
        config.enableCategory(EventCategory.INTERACTION);
        config.enableCategory(EventCategory.CLINICAL);
    }

    @Override
    public final void stopTracking(String key, HashMap extra) {

        ViewUtils.log("stopTracking: ", key, "d");
        // Removing the entry first means a second stopTracking for the same key logs a missing
        // profiler and records nothing.
        TrackingEntry tracker = (TrackingEntry) profilers.remove(key);
        if (tracker == null) {
            ViewUtils.log("EventRecorder:: missing profiler: ", key, "d");
            return;
        }
        Event event = tracker.event;

        if (extra != null && event != null) {
            event.addMeasures(extra);
        }
        if (event != null) {
            // Wall-clock milliseconds become seconds: started at 10,000 ms and stopped at 12,500
            // ms gives 2.5 under durationKey.
            long duration = System.currentTimeMillis() - tracker.startTime;
            event.addMeasure(tracker.durationKey, (double) duration / 1000.0D);
            // Goes through the static instance, so the event reaches the current recorder, which
            // may not be this one.
            EventRecorder.recordEvent(event);
        }
    }

    @Override
    public final Event takeEvent(String key) {

        // Removes the entry without recording anything; returns null for an unknown key.
        TrackingEntry tracker = (TrackingEntry) profilers.remove(key);
        if (tracker != null) {
            return tracker.event;
        }
        return null;
    }

    @Override
    public final void startTracking(String key, String duration, Event event) {

        ViewUtils.log("startTracking: ", key, "d");
        // An existing key keeps its original event and start time, and the new call is ignored.
        if (!profilers.containsKey(key)) {
            // A null or empty duration name leaves TrackingEntry's default DURATION.
            if (duration != null && !duration.isEmpty()) {
                TrackingEntry tracker = new TrackingEntry(event);
                tracker.durationKey = duration;
                profilers.put(key, tracker);
            } else {
                profilers.put(key, new TrackingEntry(event));
            }
        }
    }

    @Override
    public final void track(ActivityLifecycleTracker lifecycle) {
        synchronized (filterList) {
            SessionInfo info = new SessionInfo(lifecycle.screenName);
            // Active is the opposite of inBackground, and the timestamp is the lifecycle's stop
            // time.
            info.setActive(!lifecycle.inBackground);
            info.setTimestamp(lifecycle.stopTime);
            filterList.recordHit(info);
        }
    }

    @Override
    public final boolean isConnected() {

        AnalyticsUploader uploader = (AnalyticsUploader) this.uploader.get();
        // Returns false when no uploader is configured.
        return uploader != null && uploader.checkConnection();
    }

    @Override
    public final boolean isRunning() {
        return this.running.get();
    }

    @Override
    public final void upload() {

        AnalyticsUploader uploader = (AnalyticsUploader) this.uploader.get();
        if (uploader == null) {
            Logger2.info("d", "EventRecorder:: No uploader configured");
            return;
        }
        EventStorage storage = (EventStorage) this.storage.get();
        if (storage == null) {
            Logger2.info("d", "EventRecorder:: No storage configured");
            return;
        }
        // Drains storage batch by batch on the calling thread until it is empty; the lock
        // serialises uploads made through this method.
        synchronized (this) {
            if (uploader.checkConnection()) {
                while (!storage.isEmpty()) {
                    uploader.sendCollections(storage.nextBatch());
                }
            }
            else {
                Logger2.warn("d", "EventRecorder:: analytics cannot communicate");
            }
        }
    }

    public final void start() {

        // running is set before the timer check, so persist accepts events even when a timer
        // already exists.
        this.running.set(true);
        boolean canRun;
        synchronized (this) {
            // The timer is only touched when its timer field is null.
            canRun = this.timer.timer == null;
            if (canRun) {
                this.timer.resetInterval();
                this.timer.startPeriodic(this);
            }
        }
    }

    @Override
    public final void onUpdate() {

        // Epoch seconds truncated to int, the same unit as the last-time fields.
        int time = (int) (System.currentTimeMillis() / 1000L);
        if (time - this.lastUploadTime.get() > this.uploadInterval.get()) {
            // lastUploadTime is set before upload, so a failed or slow upload still waits a full
            // interval before the next try.
            this.lastUploadTime.set(time);
            this.upload();
        }
        synchronized (this.filterList) {

            // Runs on every call, regardless of updateInterval.
            this.filterList.refreshTimestamps();

            if (time - this.lastUpdateTime.get() >= this.updateInterval.get()) {
                this.lastUpdateTime.set(time);
                Iterator iterator = this.modules.iterator();

                while (iterator.hasNext()) {
                    AnalyticsModule module = (AnalyticsModule) iterator.next();
                    module.sendSessionEvents(this.filterList);
                }
            }
        }
    }

    @Override
    public final void stop() {
        synchronized (this) {
            // When already stopped this returns at once, so a repeated stop sends no second
            // session batch.
            if (this.timer.timer == null && !this.running.get()) {
                return;
            }
            this.running.set(false);
            this.timer.stop();
        }
        synchronized (this.filterList) {

            // Modules get a last session send before the session maps are cleared.
            Iterator iterator = this.modules.iterator();

            while (iterator.hasNext()) {
                AnalyticsModule module = (AnalyticsModule) iterator.next();
                module.sendSessionEvents(this.filterList);
            }

            ((HashMap) this.filterList.third).clear();
            ((HashMap) this.filterList.fourth).clear();
            // Registered modules are dropped, so a restarted recorder needs addModule again.
            this.modules = new ArrayList();
        }
    }
}
