/*
 * Delays a search in the owning fragment until typing pauses for 500 ms. Each text change cancels
 * the pending task and its timer, then schedules a new DeferredTask. Only the task from the last
 * change in a burst runs.
 */
package app.cynelio.domain;

import android.text.Editable;
import android.text.TextWatcher;

import app.clicks.DeferredTask;

import java.util.Timer;
import java.util.TimerTask;

public final class DebounceTextWatcher implements TextWatcher {

    /**
     * Last scheduled task, kept so the next change can cancel it before it fires.
     */
    public DeferredTask pendingTask;

    private Timer timer;

    public final OrderSearchFragment owner;

    public DebounceTextWatcher(final OrderSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void afterTextChanged(final Editable editable) {
    }

    @Override
    public final void beforeTextChanged(final CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        TimerTask it = this.pendingTask;
        if (it != null) {
            it.cancel();
        }

        // restart the 500 ms delay on every change
        if (this.timer != null) {
            this.timer.cancel();
        }
        // A cancelled java.util.Timer cannot schedule again, so a fresh one is made on every
        // change.
        this.timer = new Timer();
        DeferredTask task = new DeferredTask(1, this.owner);
        timer.schedule(task, 500L);
        pendingTask = task;
    }
}
