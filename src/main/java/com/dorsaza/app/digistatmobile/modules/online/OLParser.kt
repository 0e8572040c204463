package com.dorsaza.app.digistatmobile.modules.online

import xml.ParsedMessage
import app.modules2.DataModule
import org.xmlpull.v1.XmlPullParser

/**
 * Parser for ONLINE protocol commands; no command is parsed yet.
 */
class OLParser : DataModule() {

    /**
     * No ONLINE command is recognised, so every message parses to null.
     */
    override fun parseCommand(source: String, target: String, parser: XmlPullParser): ParsedMessage? {
        return null
    }

}
