/*
 * Plays one-shot vibration patterns and ignores any request that arrives before the previous
 * pattern's total length has elapsed. It tracks the start time and the length of the last accepted
 * pattern to do this.
 */
package app.media.feedback;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import app.dialog.ContextHolderBase;

public final class VibrationHelper extends ContextHolderBase {

    public long lastVibrateTime = -1L;
    public long lastDuration = 0L;

    public VibrationHelper(Context context) {
        super(context);
    }

    /**
     * Starts with no pattern playing, so the next vibrate call is not throttled.
     */
    public final void initialize() {
        lastVibrateTime = -1L;
        lastDuration = 0L;
    }

    public final void vibrate(long[] pattern) {
        // Throttle: pattern {0, 200, 100, 200} accepted at t=1000 sums to 500, so any call before
        // t=1500 is dropped.
        if (System.currentTimeMillis() >= lastVibrateTime + lastDuration) {
            long sum = 0;
            for (long next : pattern) {
                sum += next;
            }
            lastDuration = sum;
            // Timing is recorded even when no context or vibrator is available, so the throttle
            // still applies.
            lastVibrateTime = System.currentTimeMillis();

            Context context = getContext();
            if (context != null) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // Repeat index -1 plays the pattern once on both paths.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // API level >= 26
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                    } else {
                        // Deprecated in API level 26
                        vibrator.vibrate(pattern, -1);
                    }
                }
            }
        }
    }
}
