/*
 * Recognises a GetSystemStatus_RQ command in a pull-parser stream and returns it as a
 * StatusPayload whose detail holds the ReqID text. The payload is returned when Body closes. End
 * of document, a parse or IO error, or a Body without that command gives null.
 */
package com.dorsaza.app.digistatmobile.modules.systemstatus;

import xml.ParsedMessage;

import app.modules2.DataModule;

import systemstatus.StatusPayload;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SystemStatusParser extends DataModule {
    @Override
    public final ParsedMessage parseCommand(String from, String to, XmlPullParser parser) {
        StatusPayload objCommand = null;

        try {
            int eventType = parser.getEventType();

            while(eventType != 1) {
                String tagName = parser.getName();
                String commandName;
                switch(eventType) {
                    case 2:
                        if (tagName.equalsIgnoreCase("Command")) {
                            parser.next();
                             commandName = parser.getText();
                            if ("GetSystemStatus_RQ".equalsIgnoreCase(commandName)) {
                                objCommand = new StatusPayload();
                                // detail starts empty so a request without ReqID still carries a
                                // non-null value. A ReqID seen before the command is ignored
                                // because objCommand is still null.
                                objCommand.detail = "";
                                objCommand.name = commandName;
                                objCommand.source = from;
                                objCommand.destination = to;
                            }
                        }

                        if (objCommand != null && tagName.equalsIgnoreCase("ReqID")) {
                            parser.next();
                            objCommand.detail = parser.getText();
                        }
                        break;
                    case 3:
                        if (tagName.equalsIgnoreCase("Body")) return objCommand;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
