/*
 * AlarmNode carrying one IdHostView payload, null until a caller sets it.
 */
package app.xml;

import app.messaging.AlarmNode;
import xml.IdHostView;

public final class PayloadHolder extends AlarmNode {
    public IdHostView payload = null;
}
