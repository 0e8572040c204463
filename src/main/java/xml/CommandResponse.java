/*
 * Reads the shared fields of a command reply from XML elements: status, description, code and UTC
 * timestamp. Its parseElement returns true for these element names and false for any other. Status
 * drives isOk, isSuccess and isError.
 */
package xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class CommandResponse extends ParsedMessage {
    public int statusCode;
    public String description = "";
    public String errorMessage = "";
    public String errorDesc = "";
    public String desc = "";
    public int errorCode = -1;
    public int code = -1;
    public String messageType = "";
    public String moduleName = "";
    public String managerName = "";
    public final boolean isOk() { return statusCode == 0; }
    public final boolean isSuccess() { return statusCode == 0; }
    public final boolean isError() { return statusCode != 0; }
    @Override public final boolean parseElement(XmlPullParser xpp, String name) throws IOException, XmlPullParserException {
        if (name.equalsIgnoreCase("Status")) {
            xpp.next(); String response = xpp.getText();
            // Only the text "KO" marks a failure, so any other status text counts as success.
            statusCode = response.equalsIgnoreCase("KO") ? 1 : 0;
            return true;
        } else if (name.equalsIgnoreCase("Desc")) {
            // One description text fills all four description fields.
            xpp.next(); description = errorMessage = errorDesc = desc = xpp.getText(); return true;
        } else if (name.equalsIgnoreCase("Code")) {
            xpp.next(); String code = xpp.getText();
            // A code that does not parse becomes -2, set apart from the default of -1 for no code.
            try { errorCode = Integer.parseInt(code); } catch (NumberFormatException e) { errorCode = -2; }
            this.code = errorCode;
        } else if (name.equalsIgnoreCase("UTCTimestamp")) {
            xpp.next(); String timestamp = xpp.getText();
            // A timestamp that does not parse leaves the earlier value, which starts at -1.
            try { this.timestamp = Long.parseLong(timestamp); } catch (NumberFormatException e) { e.printStackTrace(); }
        } else { return false; }
        return true;
    }
}
