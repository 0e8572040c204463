/*
 * Builds a ValueUpdate_RQ request in the BCMA envelope from an Order and a NoteCollection. body()
 * writes the order's identifiers and the action type, then one Property element for each changed
 * property, passing every value through escapeXml.
 */
package app.message;

import java.util.ArrayList;

import app.model.display.CaptionedField;
import app.model.display.Order;
import app.cynelio.actions.NoteCollection;

public final class ValueUpdateMessage extends MobileMessage {

    public final Order patientData;
    public final NoteCollection properties;

    @Override
    public final String body() {
        // patientData and properties must be non-null, as each is dereferenced with no check.
        String body = "<Action>";
        body += "<PatientID>" + escapeXml(this.patientData.getPatientId()) + "</PatientID>";
        body += "<OrderID>" + escapeXml(this.patientData.getItemId()) + "</OrderID>";
        body += "<ScheduleID>" + escapeXml(this.patientData.getOrderGroup()) + "</ScheduleID>";
        body += "<ScheduledTimeUTC>" + escapeXml(this.patientData.getOrderSlot()) + "</ScheduledTimeUTC>";
        body += "<PrescriptionID>" + escapeXml(this.patientData.getLabel()) + "</PrescriptionID>";

        body += "<ActionType>" + escapeXml(properties.getMode().name()) + "</ActionType>";

        body += "<Properties>";
        // The list is cast unchecked, so an element that is not a CaptionedField throws
        // ClassCastException inside this loop.
        for (CaptionedField property : (ArrayList<CaptionedField>) properties.getProperties()) {
            // nur die Änderungen rüber schicken!
            if (property.isChanged()) {
                // A changed property with key HR and caption 72 gives
                // <Property><Code>HR</Code>…<Value>72</Value>…</Property>; if none changed,
                // Properties stays empty.
                body += "<Property>";
                body += "<Code>" + escapeXml(property.key) + "</Code>";
                body += "<Name>" + escapeXml(property.name) + "</Name>";
                body += "<Value>" + escapeXml(property.caption) + "</Value>";
                body += "<Unit>" + escapeXml(property.unit) + "</Unit>";
                body += "<Editable>" + escapeXml(property.editable) + "</Editable>";
                body += "</Property>";
            }
        }
        body += "</Properties>";
        body += "</Action>";
        return body;
    }

    /**
     * Escapes the five XML special characters, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     * String.valueOf turns null into the text "null", so a missing field is sent as "null" rather
     * than as an empty element.
     */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        // Starts at the input length; each entity makes the builder grow past it.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public ValueUpdateMessage(Order patientData, NoteCollection properties) {
        // Mode 0 selects the BCMA envelope in MobileMessage.toXml.
        super("ValueUpdate_RQ", 0);
        this.patientData = patientData;
        this.properties = properties;
    }
}
