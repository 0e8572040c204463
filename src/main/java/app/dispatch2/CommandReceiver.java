/*
 * Takes a ParsedMessage; CommandDispatcher returns this boolean as its own dispatch result.
 */
package app.dispatch2;

import xml.ParsedMessage;

public interface CommandReceiver {
    boolean receive(ParsedMessage parsedMessage);
}
