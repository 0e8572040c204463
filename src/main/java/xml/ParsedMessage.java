package xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ParsedMessage {
    public String name = "";
    public String text = "";
    public String value = "";
    /**
     * -1 means no timestamp has been parsed yet.
     */
    public long timestamp = -1;
    public String command = "";
    public String source = "";
    public String destination = "";
    public String commandName = "";
    public String sourceModule = "";
    public String destinationModule = "";
    public String from = "";
    public String to = "";
    /** Gets a text string description of the object. */
    public String getText() { return ""; }
    /** Gets the XML text that is sent for this message; a message that is only received has none. */
    public String toXml() { return ""; }
    /** Gets the XML text that is sent for this message, as toXml builds it. */
    public String buildXml() { return toXml(); }
    /**
     * Callback to parse a specific XML element from the pull parser.
     */
    public boolean parseElement(XmlPullParser xpp, String name) throws IOException, XmlPullParserException {
        // Returning false tells the caller that this element was not handled here.
        return false;
    }
}
