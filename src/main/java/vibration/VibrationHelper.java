package vibration;

import android.os.VibrationEffect;

/**
 * Builds the vibrations that the modules play.
 */
public final class VibrationHelper {
    private VibrationHelper() {
    }

    public static final VibrationEffect createOneShot(long milliseconds) {
        return VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
