package network;

/**
 * Receives the state of the mobile network that the service hands to the screen in front.
 */
public interface ConnectionListener {
    void updateCellularStatus(BatteryStatus status);
}
