/*
 * AlarmNode carrying a PatientSearchParams reference that starts out null.
 */
package app.xml;

import app.messaging.AlarmNode;

public final class ParamsHolder extends AlarmNode {
    public PatientSearchParams params = null;
}
