package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.TaskDispatcher;

/**
 * Server message Acquisition_RQ: a device and the parameters it acquired.
 */
public final class AcquisitionRq extends CommandResponse {
    public final TaskDispatcher dispatcher = new TaskDispatcher(0);

    public final TaskDispatcher getDispatcher() {
        return this.dispatcher;
    }
}
