/*
 * Turns a pull-parser stream into one of three message objects, chosen by the text of the Command
 * element: a full options reply, a refresh reply or a single option update. For the two replies,
 * each SystemOption element starts a ContactInfo that the op_ field tags fill. That ContactInfo is
 * appended to the reply's item list when the element closes. For the update, the op_ fields go
 * straight onto the DetailInfo. Parsing returns the message when Body closes, and returns null at
 * end of document, on a parse or IO error, or when no recognised command came before Body.
 */
package com.dorsaza.app.digistatmobile.modules.systemoption;

import xml.ParsedMessage;

import app.data.info.ContactInfo;
import app.data.info.DetailInfo;
import app.data.info.ItemsResponse;
import app.data.info.ListResponse;

import app.modules2.DataModule;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SystemOptionsParser extends DataModule {
    @Override
    public final ParsedMessage parseCommand(String from, String to, XmlPullParser parser) {
        ParsedMessage objCommand = null;
        ContactInfo objTmp = null;
        try {
            int eventType = parser.getEventType();

            while(eventType != 1) {
                String tagName = parser.getName();
                String severity;
                switch(eventType) {
                    case 2:
                        // Once a command exists, it gets first chance at each start tag through
                        // parseElement. The tag-name matching below runs only when parseElement
                        // returns false.
                        if (objCommand == null || !objCommand.parseElement(parser, tagName)) {
                            if (tagName.equalsIgnoreCase("Command")) {
                                // Moves onto the text event so that getText yields the command
                                // name. A name matching none of the three leaves objCommand as it
                                // was.
                                parser.next();
                                String commandName = parser.getText();
                                if (commandName.equalsIgnoreCase("GetSystemOptions_RS")) {
                                    ItemsResponse itemsResponse = new ItemsResponse();
                                    objCommand = itemsResponse;
                                    itemsResponse.items = new ArrayList();
                                    objCommand.name = commandName;
                                    objCommand.source = from;
                                    objCommand.destination = to;
                                } else if (commandName.equalsIgnoreCase("RefreshSystemOptions_RS")) {
                                    ListResponse listResponse = new ListResponse();
                                    objCommand = listResponse;
                                    listResponse.items = new ArrayList();
                                    objCommand.name = commandName;
                                    objCommand.source = from;
                                    objCommand.destination = to;
                                } else if (commandName.equalsIgnoreCase("SystemOptionUpdate_RQ")) {
                                    objCommand = new DetailInfo();
                                    objCommand.name = commandName;
                                    objCommand.source = from;
                                    objCommand.destination = to;
                                }
                            } else if (tagName.equalsIgnoreCase("SystemOption")) {
                                // A SystemOption start tag creates a fresh holder only while a
                                // list reply is being built. Under an update request, or before
                                // any command, it is ignored.
                                if (objCommand instanceof ItemsResponse) {
                                    objTmp = new ContactInfo();
                                }

                                if (objCommand instanceof ListResponse) {
                                    objTmp = new ContactInfo();
                                }
                            }

                            // Field tags go onto the DetailInfo for an update and onto the current
                            // holder for a list reply. Before any recognised command they are
                            // ignored. In a list reply, field tags before the first SystemOption
                            // are dropped because objTmp is still null.
                            if (!(objCommand instanceof ItemsResponse) && !(objCommand instanceof ListResponse)) {
                                if (objCommand instanceof DetailInfo) {
                                    if (tagName.equalsIgnoreCase("op_GUID")) {
                                        parser.next();
                                        ((DetailInfo)objCommand).title = parser.getText();
                                    } else if (tagName.equalsIgnoreCase("op_Application")) {
                                        parser.next();
                                        ((DetailInfo)objCommand).subtitle = parser.getText();
                                    } else if (tagName.equalsIgnoreCase("op_Name")) {
                                        parser.next();
                                        ((DetailInfo)objCommand).detail = parser.getText();
                                    } else if (tagName.equalsIgnoreCase("op_Value")) {
                                        parser.next();
                                        // The op_Value text is decoded as Base64 with flag 0,
                                        // which is Base64.DEFAULT, and the bytes become a String
                                        // in the platform default charset. A missing or empty text
                                        // becomes the empty string rather than null, and the list
                                        // branch below does the same.
                                        severity = parser.getText();
                                        if (severity != null && !severity.isEmpty()) {
                                            ((DetailInfo)objCommand).extra = new String(Base64.decode(severity, 0));
                                        } else {
                                            ((DetailInfo)objCommand).extra = "";
                                        }
                                    }
                                }
                            } else {
                                if (tagName.equalsIgnoreCase("op_GUID")) {
                                    parser.next();
                                    if (objTmp != null) {
                                        objTmp.code = parser.getText();
                                    }
                                } else if (tagName.equalsIgnoreCase("op_Application")) {
                                    parser.next();
                                    if (objTmp != null) {
                                        objTmp.label = parser.getText();
                                    }
                                } else if (tagName.equalsIgnoreCase("op_Name")) {
                                    parser.next();
                                    if (objTmp != null) {
                                        objTmp.value = parser.getText();
                                    }
                                } else if (tagName.equalsIgnoreCase("op_Value")) {
                                    parser.next();
                                    if (objTmp != null) {
                                        severity = parser.getText();
                                        if (severity == null || severity.isEmpty()) {
                                            objTmp.extra = "";
                                        } else {
                                            objTmp.extra = new String(Base64.decode(severity, 0));
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        // The holder replaced at each SystemOption start is the one appended here,
                        // so each closed element adds its own entry.
                        if (tagName.equalsIgnoreCase("SystemOption")) {
                            if (objCommand instanceof ItemsResponse) {
                                ((ItemsResponse)objCommand).items.add(objTmp);
                            }

                            if (objCommand instanceof ListResponse) {
                                ((ListResponse)objCommand).items.add(objTmp);
                            }
                        } else if (tagName.equalsIgnoreCase("Body")) {
                            // The Body end tag stops parsing and returns whatever command was
                            // built, which is null if no recognised Command was seen.
                            return objCommand;
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached after END_DOCUMENT or after a caught exception.
        return null;
    }
}
