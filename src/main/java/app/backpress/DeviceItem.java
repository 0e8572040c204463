package app.backpress;

import device.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a bed's summary that shows one device, with its icon and its parameters.
 */
public final class DeviceItem {
    public final Device device;
    public Integer sortOrder;
    public int iconRes;
    public List params = new ArrayList();

    public DeviceItem(Device device) {
        this.device = device;
    }

    public final void setParams(List params) {
        this.params = params;
    }
}
