/*
 * AlarmNode holding two strings that start empty and search params that start null.
 */
package app.xml;

import app.messaging.AlarmNode;

public final class DualTextHolder extends AlarmNode {
    public String first = "";
    public String second = "";
    public PatientSearchParams params = null;
}
