/*
 * Renders a patient search request as XML addressed to the PatientManager. A non-empty code
 * selects a search by code. Otherwise the given and family names are sent with an empty birthdate,
 * and Skip and Take are always written, even when zero. All text values go inside CDATA sections.
 */
package app.xml;

import app.messaging.AlarmNode;

public final class PatientSearchMessage extends AlarmNode {
    public String code;
    public String givenName;
    public String familyName;
    public int skip;
    public int take;

    public PatientSearchMessage(String code) {
        this.code = code;
    }

    @Override
    public final String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage>");
        xml.append("<SourceModule>Domain</SourceModule><DestinationModule>PatientManager</DestinationModule>");
        xml.append("<Command>Search_RQ</Command><Body><PatientFilter>");
        if ((this.code != null) && !this.code.isEmpty()) {
            xml.append("<Code><![CDATA[").append(escapeCdata(this.code)).append("]]></Code>");
            // Example: code "X1" with take 0 sends only the Code element; with take 20 it adds
            // <Take>20</Take>.
            if (this.take > 0)
                xml.append("<Take>").append(Integer.toString(this.take)).append("</Take>");
        } else {
            xml.append("<GivenName><![CDATA[").append(escapeCdata(this.givenName)).append("]]></GivenName>");
            xml.append("<FamilyName><![CDATA[").append(escapeCdata(this.familyName)).append("]]></FamilyName>");
            xml.append("<Birthdate></Birthdate>");
            xml.append("<Skip>").append(Integer.toString(this.skip)).append("</Skip>");
            xml.append("<Take>").append(Integer.toString(this.take)).append("</Take>");
        }
        xml.append("</PatientFilter></Body></MobileMessage>");
        return xml.toString();
    }

    // a literal "]]>" in the value would end the CDATA section early
    private static String escapeCdata(String value) {
        // Null maps to "", so a message built with the no-argument constructor still renders empty
        // name elements.
        return value == null ? "" : value.replace("]]>", "]]]]><![CDATA[>");
    }

    public PatientSearchMessage() {}
}
