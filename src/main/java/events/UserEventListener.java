package events;

/**
 * Battery events that the service forwards to the screen it is bound to. A screen overrides the
 * ones it shows.
 */
public interface UserEventListener {
    default void onBatteryLow() {
    }

    default void onBatteryLevelChange(int level) {
    }

    default void onBatteryChargeStatusChange(boolean isCharging) {
    }
}
