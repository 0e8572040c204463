/*
 * Alarm message node whose only addition is a public text string.
 */
package alarm;

import app.messaging.AlarmNode;

public final class AlarmText extends AlarmNode {
    public String text;
}
