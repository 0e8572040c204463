/*
 * Declares one method that builds a ParsedMessage from two strings and an XmlPullParser.
 */
package app.dispatch2;

import xml.ParsedMessage;

import org.xmlpull.v1.XmlPullParser;

public interface CommandParser {
    ParsedMessage parseCommand(String str, String str2, XmlPullParser xmlPullParser);
}
