/*
 * Request whose body is a fresh DeviceAssignment with a newly created CdssDevice already attached.
 */
package app.cdss.messages;

import app.cdss.driver.CdssDevice;

import app.cdss.model.DeviceAssignment;

import xml.CommandResponse;

public final class ParamsRequest extends CommandResponse {
    public final DeviceAssignment body = new DeviceAssignment();

    public ParamsRequest() {
        // Leaves body.device non-null from construction on, so callers can set its fields
        // directly.
        this.body.device = new CdssDevice();
    }

}
