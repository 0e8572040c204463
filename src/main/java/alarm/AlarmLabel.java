/*
 * Alarm message node whose only addition is a public label string.
 */
package alarm;

import app.messaging.AlarmNode;

public final class AlarmLabel extends AlarmNode {
    public String label;
}
