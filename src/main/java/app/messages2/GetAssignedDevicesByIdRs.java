package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.BedCounter;

/**
 * Server answer GetAssignedDevicesByID_RS: the devices one patient holds.
 */
public final class GetAssignedDevicesByIdRs extends CommandResponse {
    public final BedCounter assignment = new BedCounter();
}
