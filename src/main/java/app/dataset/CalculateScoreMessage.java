/*
 * Builds one of three request XML documents from an ID and a list of items, chosen by the mode
 * fixed at construction. Modes 0 and 1 ask for a score and read Indicator items. Any other mode
 * asks to edit a dataset and reads Measurement items. toXml walks items in list order and appends
 * one Item element per entry. Element text passes through escape, and CDATA content passes through
 * cdata. Both items and id must be set before toXml runs.
 */
package app.dataset;

import app.messaging.AlarmNode;
import app.content.model.Indicator;
import app.content.model.Measurement;
import java.util.ArrayList;

public final class CalculateScoreMessage extends AlarmNode {
    public final int mode;
    /**
     * Must be non-null when toXml runs, because the for-each loop throws NullPointerException on
     * null; its elements are cast by mode.
     */
    public ArrayList items;
    public String id;

    public CalculateScoreMessage(int mode) {
        this.mode = mode;
    }

    @Override
    public final String toXml() {
        String xml;
        switch (this.mode) {
            case 0:
                // In mode 0 the item ID goes through escape without a null check, so a null id is
                // written as the text null.
                xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule>"
                        + "<DestinationModule>VitalSignsManager</DestinationModule><Command>CalculateExistingScore_RQ</Command>"
                        + "<Body><CalculateScore><ID>" + escape(this.id) + "</ID><Items>";
                for (Indicator item : (ArrayList<Indicator>) this.items) {
                    String str;
                    String value = "" + xml + "<Item><Id>" + escape(item.id) + "</Id><Value><![CDATA[" + cdata(null == (str = item.displayText) ? "" : str)
                            + "]]></Value><IndexValue><![CDATA[" + cdata(null == (str = item.rangeText) ? "" : str) + "]]></IndexValue></Item>";
                    xml = value;
                }
                xml = xml + "</Items></CalculateScore></Body></MobileMessage>";
                break;
            case 1:
                xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule>"
                        + "<DestinationModule>VitalSignsManager</DestinationModule><Command>CalculateNewScore_RQ</Command>"
                        + "<Body><CalculateScore><ID>" + escape(this.id) + "</ID><Items>";
                for (Indicator item : (ArrayList<Indicator>) this.items) {
                    String str;
                    // Unlike mode 0, mode 1 puts the ID in a CDATA section and turns a null ID
                    // into an empty string.
                    String value1 = "" + xml + "<Item>" + "<Id>" +
                            "<![CDATA[" + cdata(null == (str = item.id) ? "" : str) + "]]></Id>"
                            + "<Value><![CDATA[" + cdata(null == (str = item.displayText) ? "" : str) + "]]></Value>"
                            + "<IndexValue><![CDATA[" + cdata(null == (str = item.rangeText) ? "" : str) + "]]></IndexValue>";
                    xml = value1 + "</Item>";
                }
                xml = xml + "</Items></CalculateScore></Body></MobileMessage>";
                break;
            default:
                xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule>"
                        + "<DestinationModule>VitalSignsManager</DestinationModule><Command>EditActualDataset_RQ</Command>"
                        + "<Body><EditDataset><ad_ID>" + escape(this.id) + "</ad_ID><Items>";
                // Any mode other than 0 or 1 lands here; each Measurement supplies value and
                // description for Value and IndexValue, with null written as empty.
                for (Measurement item : (ArrayList<Measurement>) this.items) {
                    String str;
                    String value = "" + xml + "<Item><Id>"
                            + escape(null == (str = item.id) ? "" : str) + "</Id>" + "<Value>" + "<![CDATA["
                            + cdata(null == (str = item.value) ? "" : str) + "]]></Value>"
                            + "<IndexValue>" + "<![CDATA[" + cdata(null == (str = item.description) ? "" : str)
                            + "]]></IndexValue></Item>";
                    xml = value;
                }
                xml = xml + "</Items></EditDataset></Body></MobileMessage>";
                break;
        }
        return xml;
    }

    /**
     * Splits every ]]> so it cannot close the surrounding section early: a]]>b becomes
     * a]]]]><![CDATA[>b, which a parser reads back as a]]>b. Callers replace null with "" first,
     * since replace on null throws.
     */
    private static String cdata(String value) {
        return value.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * String.valueOf turns null into the text null, and the five XML special characters become
     * entities, so a<b&c becomes a&lt;b&amp;c.
     */
    private static String escape(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
