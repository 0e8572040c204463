/*
 * Alarm message node holding one AlarmDetails created with each instance.
 */
package alarm;

import app.alarm.AlarmDetails;
import app.messaging.AlarmNode;

public final class AlarmRequest extends AlarmNode {
    public final AlarmDetails alarm = new AlarmDetails();
}
