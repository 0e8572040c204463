/*
 * Alarm node subclass that carries one VoiceMessage in a public field.
 */
package app.model2;

import app.messaging.AlarmNode;
import app.voice.model.VoiceMessage;

public final class ObjectRecord extends AlarmNode {
    public VoiceMessage data;
}
