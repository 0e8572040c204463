/*
 * Alarm node subclass that carries one NoteItem in a public field.
 */
package app.model2;

import app.messaging.AlarmNode;
import app.voice.model.NoteItem;

public final class ObjectHolder extends AlarmNode {
    public NoteItem data;
}
