package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.BedCounter;
import java.util.ArrayList;

/**
 * Server answer GetAssignedDevicesByDomain_RS: for each patient of the domain, the devices it holds.
 */
public final class GetAssignedDevicesByDomainRs extends CommandResponse {
    public final ArrayList<BedCounter> dispatcher = new ArrayList<>();
}
