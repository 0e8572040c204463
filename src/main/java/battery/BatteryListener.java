package battery;

import network.BatteryStatus;

/**
 * Battery and mobile network events that the battery receiver and the network tracker pass to
 * the service.
 */
public interface BatteryListener {
    void onBatteryLow();
    void onBatteryRegular(int level);
    void onBatteryChargeStatusChange(boolean isCharging);
    void onMobileNetworkInfo(BatteryStatus info);
}
