/*
 * Supplies operand values for filter comparisons. Mode 0 ignores the row and always yields
 * singletonListOf(key). Other modes look the key up in the row and fall back to
 * singletonListOf(key) when the key is absent.
 */
package app.tasks;

import app.motion.MotionUtils;

import java.util.HashMap;
import java.util.List;

public final class ProviderSource extends MotionUtils {
    @Override
    public final List collectEntries(HashMap dataMap) {
        switch (this.mode) {
            case 0:
                return singletonListOf(this.key);
            default:
                List value = (List) dataMap.get(this.key);
                return (value == null) ? singletonListOf(this.key) : value;
        }
    }

    public final String key;
    public final int mode;

    public ProviderSource(String key, int mode) {
        super(2);
        this.mode = mode;
        this.key = key;
    }
}
