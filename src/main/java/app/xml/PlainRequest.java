/*
 * AlarmNode subtype with no state of its own.
 */
package app.xml;

import app.messaging.AlarmNode;

public final class PlainRequest extends AlarmNode {
}
