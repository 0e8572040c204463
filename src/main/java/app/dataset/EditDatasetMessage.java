/*
 * Builds the AddActualDataset_RQ request XML from the ade ID, a new interval, the items to add and
 * an optional list of edited items. toXml writes the header and a timestamp taken at call time. It
 * then writes one Item element per entry of items, followed by one per entry of editedItems,
 * escaping every value.
 */
package app.dataset;

import app.messaging.AlarmNode;
import app.content.model.Indicator;
import app.ui.util2.DateUtils2;
import app.vitalsigns.DateFormats;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public final class EditDatasetMessage extends AlarmNode {
    public String newInterval;
    public String adeId;
    /**
     * items must be non-null and hold Indicator objects; editedItems may be null or empty, which
     * yields an empty EditedItems element.
     */
    public ArrayList items, editedItems;

    @Override
    public final String toXml() {
        String xl = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule>" +
                "<DestinationModule>VitalSignsManager</DestinationModule>" +
                "<Command>AddActualDataset_RQ</Command>" +
                "<Body><AddDataset><ade_ID>" + escape(this.adeId) + "</ade_ID><DatetimeClinicalUTC>";
        SimpleDateFormat df = DateFormats.timeFormat;
        // The time is read on each call, so two calls can produce different documents for the same
        // data.
        xl = xl + (DateUtils2.nowEpochSeconds()) +
                "</DatetimeClinicalUTC><NewInterval>" + escape(this.newInterval) + "</NewInterval><Items>";
        for (Indicator item : (ArrayList<Indicator>) this.items) {
            String a = xl + "<Item>";
            a = a + "<Id>" + escape(item.id) + "</Id>";
            // escape writes a null displayText or rangeText as the text null rather than leaving
            // the element empty.
            a = a + "<Value>" + escape(item.displayText) + "</Value>";
            a = a + "<IndexValue>" + escape(item.rangeText) + "</IndexValue>";
            String b = item.sourceUrl;
            // UnitID is written only when sourceUrl is non-null and non-empty, so both "" and null
            // omit the element.
            if (null != b && !b.isEmpty()) {
                a = a + "<UnitID>" + escape(item.sourceUrl) + "</UnitID>";
            }
            xl = a + "</Item>";
        }
        xl += "</Items>";
        String a = xl + "<EditedItems>";
        if (null != this.editedItems) {
            if (this.editedItems.size() > 0) {
                for (Indicator item : (ArrayList<Indicator>) this.editedItems) {
                    // Edited items carry key as the Value and code as the IndexValue, not
                    // displayText and rangeText.
                    a = a + "<Item>" + "<Id>" + escape(item.id) + "</Id>" + "<Value>" +
                            escape(item.key) + "</Value>" + "<IndexValue>" + escape(item.code) + "</IndexValue>" + "</Item>";
                }
            }
        }
        xl = a + "</EditedItems>";
        a = xl + "</AddDataset></Body></MobileMessage>";
        return a;
    }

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
