package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.DeviceInfo;
import app.ui.dispatch.BedInfo;
import java.util.ArrayList;

/**
 * Server answer GetLastCommunicationData_RS: a device and the parameters it sent last.
 */
public final class GetLastCommunicationDataRs extends CommandResponse {
    public final DeviceInfo device = new DeviceInfo();

    public final DeviceInfo getDevice() {
        return this.device;
    }

    public final ArrayList<BedInfo> params = new ArrayList<>();

    public final void addParam(BedInfo param) {
        this.params.add(param);
    }
}
