package app.tasks;

import app.scan.EventReceiver;

import com.google.zxing.client.android.InactivityTimer;

/**
 * Hands a power change that a receiver saw to its inactivity timer: on battery the countdown
 * starts again, plugged in it stops.
 */
public final class ReceiverTask implements Runnable {
    public final EventReceiver receiver;

    public final boolean onBattery;

    public final int kind;

    public ReceiverTask(EventReceiver receiver, boolean onBattery, int kind) {
        this.receiver = receiver;
        this.onBattery = onBattery;
        this.kind = kind;
    }

    @Override
    public final void run() {
        InactivityTimer timer = (InactivityTimer) this.receiver.target;
        if (this.onBattery) {
            timer.activity();
        } else {
            timer.cancel();
        }
    }
}
