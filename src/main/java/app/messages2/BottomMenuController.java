/*
 * CommandResponse subtype carrying one PatientRecord, created at construction in a final field
 * that callers read directly.
 */
package app.messages2;

import xml.CommandResponse;

import app.ui.dispatch.PatientRecord;

public final class BottomMenuController extends CommandResponse {
    public final PatientRecord record;

    public BottomMenuController() {
        super();
        this.record = new PatientRecord();
    }
}
