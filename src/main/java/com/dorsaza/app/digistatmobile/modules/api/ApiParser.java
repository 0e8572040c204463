/*
 * Turns a GetApiServicesConfig_RS command from a pull-parsed XML message into an
 * ApiServicesConfigResponse that holds one ModuleInfo per ApiServiceConfig element. The loop walks
 * parser events until the Body end tag, which returns the built response. Reaching the document
 * end without that tag, or hitting a parse or I/O error, returns null. Each start tag is first
 * offered to the response's own parseElement and only then matched against the known element
 * names.
 */
package com.dorsaza.app.digistatmobile.modules.api;

import xml.ParsedMessage;

import app.modules2.DataModule;

import moduleinfo.ModuleInfo;
import apiconfig.ApiServicesConfigResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApiParser extends DataModule {

    @Override
    public ParsedMessage parseCommand(String receiver, String sender, XmlPullParser parser) {
        try {
            int eventType;
            // m stays null until a recognized Command arrives; c is the configuration entry
            // currently being filled.
            ApiServicesConfigResponse m = null;
            ModuleInfo c = null;

            for (eventType = parser.getEventType();
                    eventType != XmlPullParser.END_DOCUMENT;
                    eventType = parser.next()) {

                String name = parser.getName();

                switch(eventType) {

                    case XmlPullParser.START_TAG:
                        // trying to invoke module-specific method
                        if(m != null && m.parseElement(parser, name))
                            break;

                        // The command text is read by advancing one event. An unrecognized command
                        // leaves m null, so the rest of the message is ignored.
                        if(name.equalsIgnoreCase("Command")) {
                            parser.next();
                            String commandCode = parser.getText();
                            if(commandCode.equalsIgnoreCase("GetApiServicesConfig_RS"))
                                m = new ApiServicesConfigResponse();

                            if(m != null) {
                                m.name = commandCode;
                                m.source = receiver;
                                m.destination = sender;
                            }
                        }

                        if(m != null) {
                            if(name.equalsIgnoreCase("ApiServiceConfigList")) {
                                // ApiServiceConfigList has to come before the entries, because
                                // each completed entry is appended to the list created here.
                                m.services = new ArrayList<>();
                            } else if(name.equalsIgnoreCase("ApiServiceConfig")) {
                                c = new ModuleInfo();
                            } else if(name.equalsIgnoreCase("ModuleName") && c != null) {
                                parser.next();
                                c.moduleName = parser.getText();
                            } else if(name.equalsIgnoreCase("BaseUrl") && c != null) {
                                parser.next();
                                c.baseUrl = parser.getText();
                            } else if(name.equalsIgnoreCase("Version") && c != null) {
                                parser.next();
                                c.version = parser.getText();
                            } else if(name.equalsIgnoreCase("DisplayMode") && c != null) {
                                parser.next();
                                // The text is trimmed before parsing, so " 3 " gives 3;
                                // non-numeric text throws NumberFormatException out of this
                                // method, since only XML and I/O exceptions are caught.
                                c.displayMode = Integer.parseInt(parser.getText().trim());
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:

                        // The Body end tag ends parsing; m is still null here if no recognized
                        // command was seen.
                        if(name.equalsIgnoreCase("Body"))
                            return m;
                        else if(name.equalsIgnoreCase("ApiServiceConfig")) {
                            // The current entry is appended when its element closes, so each
                            // ApiServiceConfig contributes its own ModuleInfo once.
                            if(m != null)
                                m.services.add(c);
                        }

                        break;
                }
            }

        }

        catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
