/*
 * Command response with a patient id and an order id, both empty strings rather than null until
 * set.
 */
package app.message;

import xml.CommandResponse;

public final class PatientInfo extends CommandResponse {
    public String patientId = "";
    public String orderId = "";

    public final void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public final void setPatientId(String patientId) {
        this.patientId = patientId;
    }
}
