package network;

/**
 * State of the mobile network that the service keeps for the status bar: whether the device has
 * a cellular radio, whether service is unavailable, whether mobile data is connected, roaming or
 * limited, whether Wi-Fi carries the traffic, the operator and the signal level from 0 to 4.
 */
public class BatteryStatus {
    public boolean unavailable;
    public boolean connected;
    public boolean roaming;
    public boolean limited;
    public int signalLevel;
    public boolean hasMobile;
    public boolean wifiConnected;
    public String operatorInfo;

    @Override
    public String toString() {
        return "BatteryStatus {unavailable: " + this.unavailable + ", connected: " + this.connected
                + ", roaming: " + this.roaming + ", limited: " + this.limited
                + ", signalLevel: " + this.signalLevel + ", hasMobile: " + this.hasMobile
                + ", wifiConnected: " + this.wifiConnected + ", operatorInfo: " + this.operatorInfo + "}";
    }
}
