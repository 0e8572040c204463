/*
 * Turns a permission XML message into one of three section messages, chosen by the Command text:
 * RoleUpdate_RQ gives ObservationsSection, GetAnonymousPermissions_RS gives VitalsSection, and
 * AnonymousPermissionsUpdate_RQ gives AlertsSection. parseCommand walks the pull parser until Body
 * closes, collecting the text of each FunctionName into a list. That list is attached as entries
 * when UserPermissions closes. The result is null for other commands, for parse errors, or when
 * the document ends before Body closes.
 */
package com.dorsaza.app.digistatmobile.modules.permission;

import xml.ParsedMessage;

import app.modules2.DataModule;

import data.sections.AlertsSection;

import data.sections.ObservationsSection;

import data.sections.VitalsSection;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PermissionParser extends DataModule
{
    @Override
    public final ParsedMessage parseCommand(String commandId, String messageId, XmlPullParser parser)
    {
        ParsedMessage       message = null;
        ArrayList<String>   values  = new ArrayList<>();

        try
        {
            int     event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT)
            {
                String name = parser.getName();

                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        // A message that is already created gets the first chance at each start
                        // tag; if it handles the tag, the Command and FunctionName checks are
                        // skipped.
                        if ((message != null) && (message.parseElement(parser, name)))
                            break;
                        else if (name.equalsIgnoreCase("Command"))
                        {
                            // Steps to the text inside Command; matching is case-insensitive, and
                            // an unknown command leaves message null, so Body's end returns null.
                            parser.next();
                            String command = parser.getText();

                            if (command.equalsIgnoreCase("RoleUpdate_RQ"))
                            {
                                message = new ObservationsSection();
                                // A fresh list per recognised command keeps function names from
                                // being carried over from an earlier command.
                                values  = new ArrayList<>();

                                ((ObservationsSection) message).entries = new ArrayList<>();
                                message.name = command;
                                message.source = commandId;
                                message.destination = messageId;
                            }
                            else if (command.equalsIgnoreCase("GetAnonymousPermissions_RS"))
                            {
                                message = new VitalsSection();
                                values  = new ArrayList<>();

                                ((VitalsSection) message).entries = new ArrayList<>();
                                message.name = command;
                                message.source = commandId;
                                message.destination = messageId;
                            }
                            else if (command.equalsIgnoreCase("AnonymousPermissionsUpdate_RQ"))
                            {
                                message = new AlertsSection();
                                values  = new ArrayList<>();

                                ((AlertsSection) message).entries = new ArrayList<>();
                                message.name = command;
                                message.source = commandId;
                                message.destination = messageId;
                            }
                        }
                        // FunctionName is collected at any depth once a section exists; for
                        // example, <FunctionName>Vitals.Read</FunctionName> adds "Vitals.Read".
                        if (message instanceof ObservationsSection)
                        {
                            if (name.equalsIgnoreCase("FunctionName"))
                            {
                                parser.next();
                                values.add(parser.getText());
                            }
                        }
                        else if (message instanceof VitalsSection)
                        {
                            if (name.equalsIgnoreCase("FunctionName"))
                            {
                                parser.next();
                                values.add(parser.getText());
                            }
                        }
                        else if (message instanceof AlertsSection)
                        {
                            if (name.equalsIgnoreCase("FunctionName"))
                            {
                                parser.next();
                                values.add(parser.getText());
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        if (message instanceof ObservationsSection)
                        {
                            // Entries are replaced by the collected list only when UserPermissions
                            // closes; without that tag they stay the empty list set at creation.
                            if (name.equalsIgnoreCase("UserPermissions"))
                                ((ObservationsSection) message).entries = values;
                        }
                        else if (message instanceof VitalsSection)
                        {
                            if (name.equalsIgnoreCase("UserPermissions"))
                                ((VitalsSection) message).entries = values;
                        }
                        else if (message instanceof AlertsSection)
                        {
                            if (name.equalsIgnoreCase("UserPermissions"))
                                ((AlertsSection) message).entries = values;
                        }

                        // Closing Body ends parsing at once, returning whatever message was built,
                        // possibly null.
                        if (name.equalsIgnoreCase("Body"))
                            return message;
                        break;
                }

                // Advances for every event, including text and end tags that no case handles.
                event = parser.next();
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            // Parse and read errors are printed and end in a null result.
            e.printStackTrace();
        }

        return null;
    }

}
