/*
 * Parses no commands: parseCommand returns null for every input, so this parser yields no message.
 */
package com.dorsaza.app.digistatmobile.modules.ocr;

import xml.ParsedMessage;

import app.modules2.DataModule;

import org.xmlpull.v1.XmlPullParser;

public class OCRParser extends DataModule
{
    @Override
    public final ParsedMessage parseCommand(String commandId, String messageId, XmlPullParser parser)
    {
        return null;
    }

}
