/*
 * Alarm message node carrying one AlarmConfig in its public details field.
 */
package alarm;

import app.alarm.AlarmConfig;
import app.messaging.AlarmNode;

public final class AlarmInfo extends AlarmNode {
    public AlarmConfig details;
}
