package app.xml;

import app.message.AlarmNode;

/**
 * Both strings start empty rather than null, and params starts null.
 */
public final class DualTextHolder extends AlarmNode {
    public String first = "";
    public String second = "";
    public PatientSearchParams params = null;
}
