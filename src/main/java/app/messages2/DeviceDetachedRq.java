package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.DeviceInfo;

/**
 * Server message DeviceDetached_RQ: the device it tells of.
 */
public final class DeviceDetachedRq extends CommandResponse {
    public final DeviceInfo device = new DeviceInfo();

    public final DeviceInfo getDevice() {
        return this.device;
    }
}
