package message;

import android.text.TextUtils;

import app.messaging.AlarmNode;

import java.util.Locale;

/**
 * Asks the position manager to set the user's presence from a scanned location code.
 */
public final class PresenceRequest extends AlarmNode {
    public final String code;
    public final int type;
    public final boolean force;
    public final int kind;

    public PresenceRequest(String code, int type, boolean force, int kind) {
        this.code = code;
        this.type = type;
        this.force = force;
        this.kind = kind;
    }

    @Override
    public final String toXml() {
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Position</SourceModule><DestinationModule>PositionManager</DestinationModule><Command>UpdatePresenceFromCode_RQ</Command><Body><Code>%s</Code><Type>%d</Type><Force>%s</Force><Kind>%d</Kind></Body></MobileMessage>",
                TextUtils.htmlEncode(this.code == null ? "" : this.code), this.type, this.force, this.kind);
    }

    public final String build() {
        return toXml();
    }
}
