/*
 * Parser hook for the analytics module that recognizes no commands: parseCommand returns null for
 * every input without reading the parser.
 */
package com.dorsaza.app.digistatmobile.modules.analytics;

import xml.ParsedMessage;

import app.modules2.DataModule;

import org.xmlpull.v1.XmlPullParser;

public class AnalyticsParser extends DataModule {

    @Override
    public ParsedMessage parseCommand(String receiver, String sender, XmlPullParser parser) {
        return null;
    }
}
