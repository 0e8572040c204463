/*
 * Serializes one of three outgoing XML messages, chosen by kind: a single disconnection
 * confirmation, a batch of them, or a status reply with a source reference. Kinds 0 and 1 read
 * payload as a Device or as an ArrayList of Device and put bedId in each BedID. Any other kind
 * reads payload as a String, Base64-encodes it and puts bedId in ReqID. The status reply takes its
 * module names and command from the inherited moduleName, managerName and messageType, and field
 * values are appended into CDATA sections as they are.
 */
package xml.message;

import xml.CommandResponse;
import device.Device;

import android.util.Base64;

import java.util.ArrayList;

public final class MessageBuilder extends CommandResponse {
    /**
     * 0: single disconnection, 1: batch of disconnections, otherwise a source reference reply.
     */
    public final int kind;
    /**
     * A null bedId is appended as the text null, since StringBuilder.append prints a null String
     * that way.
     */
    public String bedId;
    /**
     * Its runtime type must match kind, or toXml throws ClassCastException when casting it.
     */
    public Object payload;

    /**
     * Creates a builder for the given message kind.
     */
    public MessageBuilder(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public java.lang.String toXml() {
        switch (kind) {
            case 1: {
                final StringBuilder batchXml = new StringBuilder();
                batchXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                batchXml.append("<MobileMessage><SourceModule>SMARTCENTRALMOBILE</SourceModule>");
                batchXml.append("<DestinationModule>FenneLiaMobileManager</DestinationModule>");
                batchXml.append("<Command>ConfirmDisconnections_RQ</Command><Body><ConfirmDisconnections>");
                // An empty list yields only the wrapper elements, and a null payload throws
                // NullPointerException at the loop.
                for (Device device : (ArrayList<Device>) payload ) {
                    String name = device.name;
                    if (name == null) {
                        name = "";
                    }
                    String serial = device.getDeviceId();
                    if (serial == null) {
                        serial = "";
                    }
                    // number and category are appended as they are, so a null shows as the text
                    // null, while name, serial and physical number fall back to empty.
                    String number = device.number;
                    String type = device.category;
                    String physicalDevice = device.physicalNumber;
                    if (physicalDevice == null) {
                        physicalDevice = "";
                    }
                    batchXml
                            .append("<ConfirmDisconnection>")
                            .append("<BedID><![CDATA[").append(bedId).append("]]>")
                            .append("</BedID><Name><![CDATA[").append(name).append("]]>")
                            .append("</Name><Serial><![CDATA[").append(serial).append("]]>")
                            .append("</Serial><Number><![CDATA[").append(number).append("]]>")
                            .append("</Number><Type><![CDATA[").append(type).append("]]>")
                            .append("</Type><PhysicalDeviceNumber><![CDATA[").append(physicalDevice).append("]]>")
                            .append("</PhysicalDeviceNumber></ConfirmDisconnection>");
                }
                batchXml.append("</ConfirmDisconnections></Body></MobileMessage>");
                return batchXml.toString();
            }
            case 0: {
                // The single form writes the same child elements in the same order as one batch
                // entry.
                final StringBuilder xml = new StringBuilder();
                xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                xml.append("<MobileMessage><SourceModule>SMARTCENTRALMOBILE</SourceModule>");
                xml.append("<DestinationModule>FenneLiaMobileManager</DestinationModule>");
                xml.append("<Command>ConfirmDisconnection_RQ</Command><Body><ConfirmDisconnection><BedID><![CDATA[");
                xml.append(bedId);
                String name = ((Device) payload).name;
                if (name == null) {
                    name = "";
                }
                xml.append("]]></BedID><Name><![CDATA[").append(name);
                String serial = ((Device) payload).getDeviceId();
                if (serial == null) {
                    serial = "";
                }
                xml.append("]]></Name><Serial><![CDATA[").append(serial);
                String number = ((Device) payload).number;
                if (number == null) {
                    number = "";
                }
                xml.append("]]></Serial><Number><![CDATA[").append(number);
                // category is appended unchanged, so a null prints as null.
                xml.append("]]></Number><Type><![CDATA[").append(((Device) payload).category);
                xml.append("]]></Type><PhysicalDeviceNumber><![CDATA[");
                String physicalDevice = ((Device) payload).physicalNumber;
                if (physicalDevice == null) {
                    physicalDevice = "";
                }
                xml.append(physicalDevice);
                xml.append("]]></PhysicalDeviceNumber></ConfirmDisconnection></Body></MobileMessage>");
                return xml.toString();
            }
            default: {
                final StringBuilder statusXml = new StringBuilder();
                statusXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                // moduleName, managerName and messageType come from CommandResponse, not from
                // kind.
                statusXml.append("<MobileMessage><SourceModule>").append(this.moduleName).append("</SourceModule>");
                statusXml.append("<DestinationModule>").append(this.managerName).append("</DestinationModule>");
                statusXml.append("<Command>").append(this.messageType).append("</Command>");
                statusXml.append("<Status>OK</Status>");
                // Whole seconds since the epoch, truncated: 1700000000500 ms gives 1700000000.
                long timestamp = System.currentTimeMillis() / 1000;
                statusXml.append("<UTCTimestamp>").append(String.valueOf(timestamp)).append("</UTCTimestamp>");
                statusXml.append("<Body><SourceRef><ReqID><![CDATA[");
                statusXml.append(bedId).append("]]></ReqID>");
                // getBytes uses the platform default charset, and NO_WRAP keeps the output free of
                // line breaks; for example "abc" encodes to "YWJj".
                String encodedData = Base64.encodeToString(((java.lang.String) payload).getBytes(), Base64.NO_WRAP);
                statusXml.append("<SourceReference>").append(encodedData).append("</SourceReference>");
                statusXml.append("</SourceRef></Body></MobileMessage>");
                return statusXml.toString();
            }
        }
    }
}
