/*
 * Builds the body of an AttachByID_RQ mobile message that links a patient ID to a device. The
 * constructor fixes the resource value from the device notes. body() writes the patient ID as
 * plain text and puts the Base64 device key and the resource value in CDATA sections.
 */
package app.messages2;

import android.util.Base64;

import app.message.MobileMessage;
import app.ui.dispatch.DeviceInfo;

public final class AttachByIdRequest extends MobileMessage {
    public final String patientId;
    public final DeviceInfo device;
    public final String resourceValue;

    public AttachByIdRequest(String patientId, DeviceInfo device) {
        super("AttachByID_RQ", 1);
        this.patientId = patientId;
        this.device = device;
        // The resource value is the device notes only when hasNotes() is true. A null notes field
        // or no notes both give an empty string, so the field is never null.
        if (device.hasNotes()) {
            String notes = device.notes;
            if (notes == null) {
                notes = "";
            }

            this.resourceValue = notes;
        } else {
            this.resourceValue = "";
        }

    }

    @Override
    public final String body() {
        // Flag 2 is Base64.NO_WRAP, so the encoded key has no line breaks inside the CDATA.
        // getBytes() uses the platform default charset.
        String deviceCode = Base64.encodeToString(this.device.getDeviceKey().getBytes(), 2);
        StringBuilder builder = new StringBuilder();
        builder.append("<Attach><PatientID>");
        builder.append(this.patientId);
        builder.append("</PatientID><DeviceCode><![CDATA[");
        builder.append(deviceCode);
        builder.append("]]></DeviceCode><ResourceValue><![CDATA[");
        builder.append(this.resourceValue);
        builder.append("]]></ResourceValue></Attach>");
        return builder.toString();
    }
}
