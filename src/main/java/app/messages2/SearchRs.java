package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.DeviceInfo;
import java.util.ArrayList;

/**
 * Server answer Search_RS: the devices that match a search.
 */
public final class SearchRs extends CommandResponse {
    public final ArrayList<DeviceInfo> devices = new ArrayList<>();

    public final ArrayList<DeviceInfo> getDevices() {
        return this.devices;
    }
}
