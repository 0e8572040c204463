/*
 * Builds the XML text of a file-transfer message from Resource to FileManager. The command comes
 * from a mutable field, and every body value comes from the WidgetConfig given at construction.
 */
package app.messages;

import app.media.WidgetConfig;

import app.messaging.AlarmNode;

public final class FileTransferMessage extends AlarmNode {
    public final WidgetConfig info;
    /**
     * Empty until set, which leaves the Command element empty.
     */
    public String command = "";

    public FileTransferMessage(WidgetConfig widgetConfig) {
        this.info = widgetConfig;
    }

    @Override // xml.ParsedMessage
    public final String buildXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Resource</SourceModule><DestinationModule>FileManager</DestinationModule><Command>");
        sb.append(this.command);
        sb.append("</Command><Body><FileTransfer><FileID>");
        // Elements map as follows: FileID from backgroundColorLight, Sequence from height, Total
        // from width, Frame from dataSource, and Extension from backgroundColorDark, each in its
        // plain string form.
        WidgetConfig widgetConfig = this.info;
        sb.append(widgetConfig.backgroundColorLight);
        sb.append("</FileID><Sequence>");
        sb.append(widgetConfig.height);
        sb.append("</Sequence><Total>");
        sb.append(widgetConfig.width);
        sb.append("</Total><Frame>");
        // dataSource must hold a String or null, since any other object makes this cast throw
        // ClassCastException.
        sb.append((String) widgetConfig.dataSource);
        sb.append("</Frame><Extension>");
        sb.append(widgetConfig.backgroundColorDark);
        sb.append("</Extension></FileTransfer></Body></MobileMessage>");
        return sb.toString();
    }
}
