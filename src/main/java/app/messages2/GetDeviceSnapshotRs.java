package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.BedInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Server answer GetDeviceSnapshot_RS: the parameters a device read last.
 */
public final class GetDeviceSnapshotRs extends CommandResponse {
    public List<BedInfo> params = new ArrayList<>();
}
