package threading;

import android.os.HandlerThread;
import android.os.PowerManager;

/**
 * Worker thread with its own looper that holds the caller's wake lock while it runs and releases
 * it when the looper quits.
 */
public final class LockedThread extends HandlerThread {
    private final PowerManager.WakeLock wakeLock;

    public LockedThread(PowerManager.WakeLock wakeLock, String name) {
        super(name);
        this.wakeLock = wakeLock;
    }

    @Override
    public void run() {
        try {
            super.run();
        } finally {
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }
    }
}
