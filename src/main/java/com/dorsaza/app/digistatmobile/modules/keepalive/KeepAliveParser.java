/*
 * Builds a DeviceResponse for KeepAlive_RS messages from an XML pull parser. A response is created
 * when the Command element names that command, and its deviceName starts as
 * KeepAliveModule.NO_TIMESTAMP in text form. Once a response exists, each start tag goes first to
 * its parseElement. A Timestamp tag that parseElement does not claim overwrites deviceName with
 * the element text. The response is returned at the closing Body tag, and null comes back for
 * other commands or parser errors.
 */
package com.dorsaza.app.digistatmobile.modules.keepalive;

import xml.ParsedMessage;

import app.modules2.DataModule;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import responsemodel.DeviceResponse;

public class KeepAliveParser extends DataModule
{
    public KeepAliveParser()
    {
        super();
    }

    @Override
    public ParsedMessage parseCommand(String source, String destination, XmlPullParser xpp)
    {
        ParsedMessage retVal = null;

        try
        {
            String command;

            int eventType = xpp.getEventType();
            DeviceResponse instance = null;

            DeviceResponse pending = null;

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String tag = xpp.getName();

                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // parseElement gets the first chance at each tag once a response exists.
                        // Only unclaimed tags reach the checks below.
                        if ((pending == null) || !pending.parseElement(xpp, tag))
                        {
                            if (tag.equalsIgnoreCase("Command"))
                            {
                                xpp.next();
                                command = xpp.getText();

                                if (command.equalsIgnoreCase("KeepAlive_RS"))
                                {
                                    instance = new DeviceResponse();
                                    // Starts with "0", so a response without a Timestamp makes
                                    // KeepAliveModule report a duration of -1.
                                    instance.deviceName = String.valueOf(KeepAliveModule.NO_TIMESTAMP);
                                    instance.name = command;
                                    instance.source = source;
                                    instance.destination = destination;
                                    pending = instance;
                                }
                            }

                            // A Timestamp seen before the Command is ignored, because pending is
                            // still null then.
                            if (pending != null && tag.equalsIgnoreCase("Timestamp"))
                            {
                                xpp.next();
                                // The text is stored as it is, and KeepAliveModule parses it as a
                                // millisecond time.
                                pending.deviceName = xpp.getText();
                            }
                        }
                    break;
                    case XmlPullParser.END_TAG:
                        if (tag.equalsIgnoreCase("Body"))
                        {
                            // If the Command was not KeepAlive_RS, pending is null and the method
                            // returns null here.
                            retVal = pending;

                            return retVal;
                        }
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

        // Reached on parser exceptions, or when the document has no closing Body tag.
        return null;
    }
}
