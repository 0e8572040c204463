/*
 * Builds the response object for GetLatestApkVersion_RS messages from an XML pull parser already
 * positioned in the message. Each start tag is first offered to the response's own parseElement,
 * once a response exists. Unclaimed ID, App, Size and md5 elements are then copied into lastId,
 * name, priority and note, which InstallerModule.receive reads. The result is returned at the
 * closing Body tag, and null comes back for other commands or parser errors.
 */
package com.dorsaza.app.digistatmobile.modules.installer;

import xml.ParsedMessage;

import app.modules2.DataModule;

import app.settings3.SessionSettings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InstallerParser extends DataModule
{
    @Override
    public ParsedMessage parseCommand(String source, String destination, XmlPullParser xpp)
    {
        try
        {
            String command;

            int eventType = xpp.getEventType();
            ParsedMessage retVal = null;
            SessionSettings instance = null;

            SessionSettings pending = null;

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // getName is only used in the START_TAG and END_TAG cases, where it names the
                // element.
                String tag = xpp.getName();

                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // Once a response exists, parseElement gets the first chance at each tag.
                        // Only tags it does not claim reach the field mapping below.
                        if ((pending == null) || !pending.parseElement(xpp, tag))
                        {
                            if (tag.equalsIgnoreCase("Command"))
                            {
                                // next moves onto the element's text, so getText returns the
                                // command name.
                                xpp.next();
                                command = xpp.getText();

                                // Any other command leaves pending null, so its field tags are
                                // ignored and Body returns null.
                                if (command.equalsIgnoreCase("GetLatestApkVersion_RS"))
                                {
                                    instance = new SessionSettings();
                                    // name starts as the command text and is replaced by the App
                                    // element if one follows.
                                    instance.name = command;
                                    instance.source = source;
                                    instance.destination = destination;
                                    pending = instance;
                                }
                            }

                            // Field tags are mapped only after the Command has created a response.
                            // Tags that come before it are skipped.
                            if (pending != null)
                            {
                                if (tag.equalsIgnoreCase("ID"))
                                {
                                    xpp.next();
                                    pending.lastId = xpp.getText();
                                }
                                else if (tag.equalsIgnoreCase("App"))
                                {
                                    xpp.next();
                                    pending.name = xpp.getText();
                                }
                                else if (tag.equalsIgnoreCase("Size"))
                                {
                                    xpp.next();
                                    pending.priority = xpp.getText();
                                }
                                else if (tag.equalsIgnoreCase("md5"))
                                {
                                    xpp.next();
                                    pending.note = xpp.getText();
                                }
                            }

                        }
                    break;
                    case XmlPullParser.END_TAG:
                        if (tag.equalsIgnoreCase("Body"))
                        {
                            // The response is returned at the end of Body, and anything after Body
                            // is not read. If no matching Command was seen, this returns null.
                            retVal = pending;

                            return retVal;
                        }
                    break;
                }

                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reached on parser exceptions, or when the document ends without a closing Body tag.
        return null;
    }
}
