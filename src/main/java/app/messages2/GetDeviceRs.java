package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.DeviceInfo;

/**
 * Server answer GetDevice_RS: one device.
 */
public final class GetDeviceRs extends CommandResponse {
    public final DeviceInfo deviceInfo = new DeviceInfo();

    public final DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }
}
