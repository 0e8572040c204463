/*
 * Toggles a background cycle on each click. Starting resets index, sets cycling and runs cycleTask
 * on a new thread, while stopping only clears cycling. The button text follows the state.
 */
package fake.cycle;

import android.view.View;

import app.ui.util.DispatchRunnable;

import com.dorsaza.app.digistatmobile.modules.fake.position.FakePositionActivity;

public final class CycleClickListener implements View.OnClickListener {
    public final FakePositionActivity activity;
    public final CodeList codeList;
    /**
     * Volatile so the worker thread sees index and the cycling flag as the click handler changes
     * them.
     */
    public volatile int index;
    public volatile boolean cycling;
    // The thread of the latest start; an older one still asleep ends when it wakes.
    public volatile Thread thread;
    public final DispatchRunnable cycleTask;

    public CycleClickListener(final FakePositionActivity activity) {
        this.activity = activity;
        CodeList codes = new CodeList();
        // The two codes keep this insertion order in codeList.
        codes.add("32768");
        codes.add("49152");
        this.codeList = codes;
        index = 0;
        cycling = false;
        cycleTask = new DispatchRunnable(21, this);
    }

    @Override
    public void onClick(View v) {
        if (!cycling) {
            index = 0;
            cycling = true;
            thread = new Thread(cycleTask);
            thread.start();
            activity.actionButton.setText("Stop Cycle");
        } else {
            cycling = false;
            activity.actionButton.setText("Start Cycle");
        }
    }
}
