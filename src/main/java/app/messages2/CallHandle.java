/*
 * CommandResponse subtype holding a PatientRecord created at construction. The field is public,
 * and getRequest() returns that same instance.
 */
package app.messages2;

import xml.CommandResponse;

import app.ui.dispatch.PatientRecord;

public final class CallHandle extends CommandResponse {
    public final PatientRecord request;

    public CallHandle() {
        super();
        this.request = new PatientRecord();
    }

    public final PatientRecord getRequest() {
        return this.request;
    }
}
