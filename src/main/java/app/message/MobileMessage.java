/*
 * Base for outgoing messages that wraps a subclass's body() in a MobileMessage XML envelope. The
 * constructor's mode picks the source and destination modules, and the command string fills the
 * Command element.
 */
package app.message;

import app.messaging.AlarmNode;

abstract public class MobileMessage extends AlarmNode {

    public final int mode;
    public final String command;

    public MobileMessage(String cmd, int mode) {
        super();
        this.mode = mode;
        this.command = cmd;
    }

    @Override
    public final String toXml() {
        String command = this.command;
        switch (mode) {
            // Mode 0 sends from BCMA to BCMAManager, e.g. command ValueUpdate_RQ gives
            // <Command>ValueUpdate_RQ</Command>.
            case 0: {
                String body = body();
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<MobileMessage>" +
                        "<SourceModule>BCMA</SourceModule>" +
                        "<DestinationModule>BCMAManager</DestinationModule>" +
                        "<Command>" + command + "</Command>" +
                        "<Body>" + body + "</Body>" +
                        "</MobileMessage>";
            }
            // Any other mode uses IDENTITY and IdentityManager; command and body are format
            // arguments, so a percent sign in them is copied literally.
            default:
                return String.format(
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                                "<MobileMessage>" +
                                "<SourceModule>%s</SourceModule>" +
                                "<DestinationModule>%s</DestinationModule>" +
                                "<Command>%s</Command>" +
                                "<Body>%s</Body>" +
                                "</MobileMessage>",
                        "IDENTITY", "IdentityManager", command, body());
        }
    }

    /**
     * Called on every toXml, so the body reflects the subclass's fields at that moment.
     */
    public abstract String body();
}
