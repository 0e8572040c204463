/*
 * AlarmNode wrapping one raw list; the reference is final and the contents are mutable.
 */
package app.xml;

import app.messaging.AlarmNode;

import java.util.ArrayList;

public final class ItemListHolder extends AlarmNode {
    public final ArrayList items = new ArrayList();
}
