package com.dorsaza.app.digistatmobile.modules.analytics;

import xml.ParsedMessage;

import app.modules2.ModuleBase2;

import org.xmlpull.v1.XmlPullParser;

/**
 * Always returns null, so no incoming command becomes a message for this module.
 */
public class AnalyticsParser extends ModuleBase2 {

    @Override
    public ParsedMessage parseCommand(String receiver, String sender, XmlPullParser parser) {
        return null;
    }
}
