package app.messaging;

import xml.ParsedMessage;

/**
 * Base of the request messages exchanged with the server: those the app sends build their XML in
 * toXml, and those the server sends are filled by the module parsers.
 */
public abstract class AlarmNode extends ParsedMessage {
    public String sourceId;
    public String sourceName;
}
