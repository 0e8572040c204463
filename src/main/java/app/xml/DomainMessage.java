/*
 * Builds one of three XML commands, chosen by the kind given at construction. Kind 0 asks the
 * DomainManager to add all beds and kind 1 asks it to remove them. Any other kind yields a
 * KeepAlive_RQ to the AuthorizationManager whose body carries the current time in milliseconds.
 */
package app.xml;

import app.messaging.AlarmNode;

import java.util.Locale;

public final class DomainMessage extends AlarmNode {
    public final int kind;

    public DomainMessage(int method) {
        this.kind = method;
    }

    @Override
    public final String toXml() {

        switch (this.kind) {
            case 0:
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>AddAllBeds_RQ</Command><Body /></MobileMessage>";
            case 1:
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>RemoveAllBeds_RQ</Command><Body /></MobileMessage>";
            default:
                // The keep-alive timestamp is read on every call, so two calls return different
                // XML.
                return String.format(
                        Locale.getDefault(),
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><Timestamp>%d</Timestamp></Body></MobileMessage>",
                        "KeepAlive",
                        "AuthorizationManager",
                        "KeepAlive_RQ",
                        System.currentTimeMillis()
                );
        }
    }
}
