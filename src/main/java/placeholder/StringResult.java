/*
 * An alarm node carrying one mutable text value, null until set.
 */
package placeholder;

import app.messaging.AlarmNode;

public final class StringResult extends AlarmNode {
	public String text;
}
