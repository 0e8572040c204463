package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.DeviceInfo;

/**
 * Server message DeviceUnassigned_RQ: the device it tells of.
 */
public final class DeviceUnassignedRq extends CommandResponse {
    public final DeviceInfo device = new DeviceInfo();

    public final DeviceInfo getDevice() {
        return this.device;
    }
}
