/*
 * Turns authorization-related XML messages into typed messages for the auth module:
 * ClientAuthorization_RS becomes a FormState, ModuleAuthorization_RS a TextValue, and
 * UpdateConnectionPoolRequest_RQ an EntryList. Parser events are pulled until the Body end tag
 * returns the built message. An unknown command builds nothing and ends with null, as does a parse
 * or I/O error. Each start tag is first offered to the message's own parseElement, then read into
 * the fields of the type chosen by the command. Connection descriptors are collected only for
 * FormState and EntryList.
 */
package com.dorsaza.app.digistatmobile.modules.auth;

import app.collections.ViewUtils;
import app.forms.EntryList;
import app.forms.FormState;
import app.forms.TextValue;
import app.modules2.DataModule;
import xml.ParsedMessage;
import socket.pool.ConnectionDesc;
import util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthParser extends DataModule {

    @Override
    public ParsedMessage parseCommand(String receiver, String sender, XmlPullParser parser) {
        try {
            int eventType;
            // m gets its type from the Command element; c holds the ConnectionDesc currently being
            // filled.
            ParsedMessage m = null;
            ConnectionDesc c = null;

            for (eventType = parser.getEventType();
                    eventType != XmlPullParser.END_DOCUMENT;
                    eventType = parser.next()) {

                String name = parser.getName();

                switch(eventType) {

                    case XmlPullParser.START_TAG:
                        // trying to invoke module-specific method
                        if(m != null && m.parseElement(parser, name))
                            break;

                        if(name.equalsIgnoreCase("Command")) {
                            parser.next();
                            // Values are read by advancing one event, so each value element is
                            // expected to contain its text directly.
                            String commandCode = parser.getText();

                            if(commandCode.equalsIgnoreCase("ClientAuthorization_RS"))
                                m = new FormState();
                            else if(commandCode.equalsIgnoreCase("ModuleAuthorization_RS"))
                                m = new TextValue();
                            else if(commandCode.equalsIgnoreCase("UpdateConnectionPoolRequest_RQ")) {
                                // The pool list is created here so that entries can be appended as
                                // each ConnectionDesc closes.
                                m = new EntryList();
                                ((EntryList)m).entries = new ArrayList<>();
                            }

                            if(m != null) {
                                m.name = commandCode;
                                m.source = receiver;
                                m.destination = sender;
                            }
                        }

                        if(m instanceof FormState) {
                            // Each ModuleID adds one entry to the permitted-module list; the auth
                            // module treats a single "ALL" entry as every module.
                            if (name.equalsIgnoreCase("ModuleID")) {
                                parser.next();
                                ((FormState) m).items.add(parser.getText());
                            }
                            if (name.equalsIgnoreCase("AuthorizationType")) {
                                parser.next();
                                ((FormState) m).title = parser.getText();
                            }
                            if (name.equalsIgnoreCase("ServerVersion")) {
                                parser.next();
                                ((FormState) m).description = parser.getText();
                                // A missing server version becomes an empty string, so the later
                                // version checks always receive a string.
                                if(((FormState) m).description == null)
                                    ((FormState) m).description = "";
                            }
                            if(name.equalsIgnoreCase("IsCDAS")) {
                                parser.next();
                                String tag = parser.getText();
                                ((FormState) m).enabled = false;

                                // enabled stays false when the element has no text, and becomes
                                // true only for "true" in any case.
                                if (tag != null)
                                    ((FormState) m).enabled = tag.equalsIgnoreCase("true");
                            }
                            // UseUnite and LoginMode both write index, so whichever comes later
                            // wins; for example, UseUnite true followed by LoginMode 3 leaves 3.
                            if(name.equalsIgnoreCase("UseUnite")) {
                                parser.next();
                                String tag = parser.getText();
                                ((FormState) m).index = 0;
                                if(tag != null)
                                    ((FormState) m).index = tag.equalsIgnoreCase("true") ? 1 : 0;
                            }
                            // LoginMode has to be an integer; other text throws
                            // NumberFormatException out of this method, since only the XML and I/O
                            // exceptions are caught.
                            if(name.equalsIgnoreCase("LoginMode")) {
                                parser.next();
                                ((FormState) m).index = Integer.parseInt(parser.getText());
                            }
                            if(name.equalsIgnoreCase("AuthUrl")) {
                                parser.next();
                                String authUrl = parser.getText();
                                boolean hasAuth = false;
                                // label is set only when the text contains a non-whitespace code
                                // point, so a blank or missing URL leaves it untouched.
                                for (int i = 0, length = authUrl == null ? 0 : authUrl.length(); i < length; ) {
                                    int codePoint = authUrl.codePointAt(i);
                                    if (!Character.isWhitespace(codePoint)) {
                                        hasAuth = true;
                                        break;
                                    }
                                    i += Character.charCount(codePoint);
                                }
                                if (hasAuth) {
                                    ((FormState) m).label = parser.getText();
                                }
                            }
                            if(name.equalsIgnoreCase("DUHTheme")) {
                                parser.next();
                                ((FormState) m).flag = ToastUtils.parseBoolean(parser.getText());
                            }
                            if(name.equalsIgnoreCase("UserRightsMode")) {
                                parser.next();

                                // Any failure reading UserRightsMode, including missing or
                                // non-numeric text, falls back to 0.
                                try {
                                    ((FormState) m).count = Integer.valueOf(parser.getText());
                                } catch (Exception e) {
                                    ((FormState) m).count = 0;
                                }
                            }
                            if(name.equalsIgnoreCase("IdentityValidation")) {
                                parser.next();

                                String identityValidation = parser.getText();
                                // Blank or missing text means false; otherwise
                                // ToastUtils.parseBoolean decides.
                                boolean isEmpty = true;
                                for (int i = 0, length = identityValidation == null ? 0 : identityValidation.length(); i < length; ) {
                                    int codePoint = identityValidation.codePointAt(i);
                                    if (!Character.isWhitespace(codePoint)) {
                                        isEmpty = false;
                                        break;
                                    }
                                    i += Character.charCount(codePoint);
                                }
                                if (isEmpty) {
                                    ((FormState) m).active = false;
                                } else {
                                    ((FormState) m).active = ToastUtils.parseBoolean(parser.getText());
                                }
                            }
                        } else if(m instanceof TextValue) {
                            // A module reply carries only its ModuleID, which the auth module
                            // later uses to find the module.
                            if (name.equalsIgnoreCase("ModuleID")) {
                                parser.next();
                                ((TextValue) m).text = parser.getText();
                            }
                        }

                        // connection descriptors are read only for client authorization and pool updates
                        if(m instanceof FormState || m instanceof EntryList) {
                            // Host, Port and Type fill the descriptor opened by the latest
                            // ConnectionDesc, so they have to appear inside one. Port and Type
                            // must be integers, or NumberFormatException leaves this method.
                            if (name.equalsIgnoreCase("ConnectionDesc"))
                                c = new ConnectionDesc();
                            else if (name.equalsIgnoreCase("Host")) {
                                parser.next();
                                c.host = parser.getText();
                            } else if (name.equalsIgnoreCase("Port")) {
                                parser.next();
                                c.port = Integer.valueOf(parser.getText());
                            } else if (name.equalsIgnoreCase("Type")) {
                                parser.next();
                                c.type = ViewUtils.toConnectionType(Integer.valueOf(parser.getText()));
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        // A descriptor is appended when its element closes: to tags for a client
                        // authorization, and to entries for a pool update.
                        if(m instanceof FormState) {
                            if(name.equalsIgnoreCase("ConnectionDesc"))
                                ((FormState) m).tags.add(c);
                        } else if(m instanceof EntryList) {
                            if(name.equalsIgnoreCase("ConnectionDesc"))
                                ((EntryList) m).entries.add(c);
                        }

                        // The Body end tag ends parsing and returns m, which is null when the
                        // command was not recognized.
                        if(name.equalsIgnoreCase("Body"))
                            return m;
                        break;
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
