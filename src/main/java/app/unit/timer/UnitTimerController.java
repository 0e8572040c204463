/*
 * Keeps the latest UnitStatus, can expire it with an ActivityTimer, and tells UnitListeners
 * whether a Measurement belongs to that unit. startTimer stores the status and, only while
 * timerEnabled is true, replaces any running timer with one that fires after the status validity.
 * On expiry the status is reset, listeners are notified and the listener list is emptied, so
 * listeners must be added again for the next status.
 */
package app.unit.timer;

import com.dorsaza.app.digistatmobile.R;
import app.archive.Logger2;
import app.content.model.Measurement;
import app.ui.util2.ActivityTimer;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Holds the current {@link UnitStatus}, runs an {@link ActivityTimer} over its validity and
 * notifies the registered {@link UnitListener}s.</p>
 */
public final class UnitTimerController {
    public static final int DEFAULT_STATE   = 0;
    public final List<UnitListener> listeners = Collections.synchronizedList(new ArrayList<>());

    public boolean timerEnabled             = false;
    /**
     * Passed to ActivityTimer as its last argument; 5000 by default, 1000 when built with the int
     * constructor.
     */
    public int timeoutMillis                = 5000;
    public UnitStatus unitStatus;
    public ActivityTimer timer;

    public final AtomicInteger resetCount   = new AtomicInteger(0);
    public boolean active                   = false;
    public boolean altUnitInUse             = false;

    public UnitTimerController() {
    }

    /** Creates a controller with a shorter timer timeout. */
    public UnitTimerController(final int variant) {
        timeoutMillis = 1000;
    }

    public final void startTimer(final FragmentActivity activity, final UnitStatus status) {
        unitStatus = status;

        // The status is stored even with the timer disabled, so isSameUnitOf and
        // getRelativeTimeText still see it.
        if (!timerEnabled) return;

        clearTimer();
        timer = new ActivityTimer(activity, unitStatus.validityMillis, timeoutMillis);
        // Validity arrives in seconds and is already scaled, so 30 s becomes a 30000 ms delay.
        timer.scheduleDelayed((int) unitStatus.validityMillis, () -> {
            Logger2.verbose("b", "Time is up: unit " + unitStatus);
            if (null != timer) timer.stop();
            // Nulling the timer before reset keeps reset's clearTimer call from emptying
            // listeners, so they still get onUnitReset before clearListeners runs.
            timer = null;
            resetCount.set(0);
            reset();
            clearListeners();
        });
    }

    public final boolean isSameUnitOf(final Measurement item) {
        if (null == unitStatus) {
            Logger2.warn("b", "isSameUnitOf: WARN: objParam is null!");
        } else
            Logger2.verbose("b",
                "isSameUnitOf: param unit id=" + unitStatus.unitId + ", item unit id=" + item.alias);

        // With no stored status every item counts as the same unit; otherwise the alias must equal
        // the unit id ignoring case, so "u1" matches "U1".
        return null == unitStatus || item.alias.equalsIgnoreCase(unitStatus.unitId);
    }

    public final void clearTimer() {
        Logger2.verbose("b",
            String.format(Locale.getDefault(), "clear: timer=%s, listeners: %d", timer, listeners.size())
        );
        if (null != timer) {
            timer.stop();
            timer = null;
            clearListeners();
            resetCount.set(0);
        }
    }

    public final String getRelativeTimeText(final Context objContext) {
        if (null == unitStatus) return "";

        final String text  = objContext.getString(R.string.LastUpdate_Detail);
        // Time of the status relative to the current time
        final String value = DateUtils.getRelativeTimeSpanString(
            unitStatus.paramTimestampMillis, System.currentTimeMillis(),
            DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();

        // The resource string holds one placeholder for the span, which compares the status
        // timestamp to now at second granularity in abbreviated form.
        return String.format(text, value);
    }

    public final void reset() {
        unitStatus      = null;
        altUnitInUse    = false;
        clearTimer();

        // Listeners receive null here because the status was cleared above.
        for (final UnitListener listener: listeners) listener.onUnitReset(unitStatus);
    }

    public final void addListener(final UnitListener listener) {
        Logger2.verbose("b", "addListener: " + listener.getClass().getSimpleName());
        listeners.add(listener);
    }

    public final void clearListeners() {
        final int count = listeners.size();
        Logger2.verbose("b", String.format(Locale.getDefault(), "clearListeners (found: %d)", count));
        listeners.clear();
    }

    public final void syncWith(final Measurement item) {
        // A null status makes this false, so listeners get onUnitSynced with a null status.
        altUnitInUse = !isSameUnitOf(item);
        Logger2.verbose("b", String.format(Locale.getDefault(),
            "syncWith: altUnitInUse: %s, listeners: %d", altUnitInUse, listeners.size())
        );
        for (final UnitListener listener: listeners) {
            if (altUnitInUse) listener.onAltUnitSelected(unitStatus); else listener.onUnitSynced(unitStatus);
        }
    }
}
