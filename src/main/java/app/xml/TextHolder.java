/*
 * AlarmNode with a single text field that starts empty.
 */
package app.xml;

import app.messaging.AlarmNode;

public final class TextHolder extends AlarmNode {
    public String text = "";
}
