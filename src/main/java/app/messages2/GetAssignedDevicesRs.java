package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.BedCounter;
import java.util.ArrayList;

/**
 * Server answer GetAssignedDevices_RS: for each patient, the devices it holds.
 */
public final class GetAssignedDevicesRs extends CommandResponse {
    public final ArrayList<BedCounter> dispatcher = new ArrayList<>();

    /**
     * @return the assignment read last, or null before the first one.
     */
    public final BedCounter getLast() {
        return this.dispatcher.isEmpty() ? null : this.dispatcher.get(this.dispatcher.size() - 1);
    }
}
