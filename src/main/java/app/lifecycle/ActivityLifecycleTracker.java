/*
 * Records analytics events for the lifecycle of one activity. The constructor registers the
 * tracker for the application's callbacks, and every callback first filters to the tracked
 * activity. Destruction unregisters the tracker, stops any session and clears the times. startTime
 * and stopTime are swapped on start and stop, so at most one of them is non-zero at a time.
 */
package app.lifecycle;

import app.analytics.events.AnalyticsEvent;
import app.analytics.recorder.EventRecorder;
import app.dgm.util.DgmDispatcher;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Measure;
import com.dorsaza.commonlib.analytics.schema.Tag;

import java.lang.ref.WeakReference;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	/**
	 * A weak reference does not keep the activity reachable; once it is cleared, no callback
	 * matches.
	 */
	public final WeakReference<Activity> activityRef;
	public final String screenName;
	public DgmDispatcher session = null;
	public long startTime = 0, stopTime = 0;
	public boolean inBackground = true;

	/**
	 * Registration happens here, so creating a tracker is enough to receive callbacks for every
	 * activity of the application.
	 */
	public ActivityLifecycleTracker(Activity activity, int screenId) {
		screenName = androidx.savedstate.SavedStateHelpers.getModuleName(screenId);
		activityRef = new WeakReference<>(activity);
		activity.getApplication().registerActivityLifecycleCallbacks(this);
	}

	public boolean isTrackedActivity(Activity activity) {
		// Matches by identity; returns false once the referent is cleared and for any other
		// activity.
		return activityRef.get() != null && activityRef.get() == activity;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (isTrackedActivity(activity)) {
			System.currentTimeMillis();
			Event e = new AnalyticsEvent(1, 6);
			e.addTag(Tag.ACTIVITY, screenName);
			e.addMeasure(Measure.STATUS, 1.0 );
			EventRecorder.recordEvent(e);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (isTrackedActivity(activity)) {
			long now = System.currentTimeMillis();

			// back in the foreground
			inBackground = false;
			if (stopTime != 0) {
				// when returning from the background, remove the session stop time (absence mark)
				stopTime = 0;
			}
			startTime = now;

			Event e = new AnalyticsEvent(3, 6);
			e.addTag(Tag.ACTIVITY, screenName);
			e.addMeasure(Measure.STATUS, 1.0 );
			EventRecorder.recordEvent(e);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (isTrackedActivity(activity)) {
			Event e = new AnalyticsEvent(6, 6);
			e.addTag(Tag.ACTIVITY, screenName);
			e.addMeasure(Measure.UP, true);
			e.addMeasure(Measure.STATUS, 1.0);
			EventRecorder.recordEvent(e);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (isTrackedActivity(activity)) {
			Event e = new AnalyticsEvent(5, 6);
			e.addTag(Tag.ACTIVITY, screenName);
			e.addMeasure(Measure.UP, false);
			e.addMeasure(Measure.STATUS, 0.0);
			EventRecorder.recordEvent(e);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (isTrackedActivity(activity)) {
			// Stopping marks the background state: stopTime gets the current time and startTime is
			// cleared.
			long now = System.currentTimeMillis();
			stopTime = now;
			startTime = 0;
			inBackground = true;

			Event e = new AnalyticsEvent(4, 6);
			e.addTag(Tag.ACTIVITY, screenName);
			e.addMeasure(Measure.STATUS, 0.0);
			EventRecorder.recordEvent(e);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (isTrackedActivity(activity)) {
			// Unregistering comes first so no later callback reaches this tracker. The finally
			// block stops the session and zeroes both times even if recording the event throws.
			activity.getApplication().unregisterActivityLifecycleCallbacks(this);
			long now = System.currentTimeMillis();
			try {
				Event e = new AnalyticsEvent(2, 6);
				e.addTag(Tag.ACTIVITY, screenName);
				e.addMeasure(Measure.STATUS, 0.0);
				EventRecorder.recordEvent(e);
			} finally {
				if (session != null) {
					session.stopSession();
					session = null;
				}
				startTime = 0;
				stopTime = 0;
			}
		}
	}
}
