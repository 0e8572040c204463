package network;

/**
 * State of the mobile network that the service keeps for the status bar: whether a cellular
 * network is there and connected, roaming or limited, and its signal level from 0 to 4.
 */
public class BatteryStatus {
    public boolean unavailable;
    public boolean connected;
    public boolean roaming;
    public boolean limited;
    public int signalLevel;

    @Override
    public String toString() {
        return "BatteryStatus {unavailable: " + this.unavailable + ", connected: " + this.connected
                + ", roaming: " + this.roaming + ", limited: " + this.limited
                + ", signalLevel: " + this.signalLevel + "}";
    }
}
