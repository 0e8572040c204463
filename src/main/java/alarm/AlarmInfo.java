package alarm;

import app.alarm.AlarmConfig;
import app.node.AlarmNode;

/**
 * The details stay null until a caller assigns them. Nothing here sets them.
 */
public final class AlarmInfo extends AlarmNode {
    public AlarmConfig details;
}
