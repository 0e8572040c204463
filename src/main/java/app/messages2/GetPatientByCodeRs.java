package app.messages2;

import xml.CommandResponse;
import app.ui.dispatch.PatientRecord;

/**
 * Server answer GetPatientByCode_RS: the patient a scanned code names, with its bed.
 */
public final class GetPatientByCodeRs extends CommandResponse {
    public final PatientRecord record = new PatientRecord();

    public final PatientRecord getRecord() {
        return this.record;
    }
}
