package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.DeviceInfo;
import java.util.ArrayList;

/**
 * Server answer GetUnassignedDevices_RS: the devices that no patient holds.
 */
public final class GetUnassignedDevicesRs extends CommandResponse {
    public final ArrayList<DeviceInfo> devices = new ArrayList<>();

    public final ArrayList<DeviceInfo> getDevices() {
        return this.devices;
    }
}
