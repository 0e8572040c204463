/*
 * Builds the body of a LinkResource_RQ mobile message from one NotchHelper link. The link is read
 * only when body() runs, so later changes to it show up in the body.
 */
package app.messages2;

import app.message.MobileMessage;
import dalrenex.NotchHelper;

public final class LinkResourceRequest extends MobileMessage {
    public final NotchHelper link;

    public LinkResourceRequest(NotchHelper link) {
        super("LinkResource_RQ", 1);
        this.link = link;
    }

    @Override
    public final String body() {
        StringBuilder sb = new StringBuilder();
        sb.append("<IdentityResourceLink><ActualDeviceID>");
        sb.append(this.link.timeout);
        sb.append("</ActualDeviceID><DeviceIdentifier><![CDATA[");
        // getStore() and holder are cast to String and inserted as they are. Only the device
        // identifier is wrapped in CDATA, and a null value prints as the text null.
        sb.append((String) this.link.getStore());
        sb.append("]]></DeviceIdentifier><ResourceID>");
        sb.append((String) this.link.holder);
        sb.append("</ResourceID></IdentityResourceLink>");
        return sb.toString();
    }
}
