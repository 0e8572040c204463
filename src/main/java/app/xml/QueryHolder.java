/*
 * AlarmNode pairing a text that starts empty with optional search params.
 */
package app.xml;

import app.messaging.AlarmNode;

public final class QueryHolder extends AlarmNode {
    public String text = "";
    public PatientSearchParams params = null;
}
