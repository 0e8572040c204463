package app.model2;

import app.command.AlarmNode;
import app.voice.VoiceMessage;

public final class ObjectRecord extends AlarmNode {
    /**
     * Public VoiceMessage payload; null until assigned, as nothing here sets it.
     */
    public VoiceMessage data;
}
