/*
 * Turns one of three log commands from an XML pull parser into a response object. For
 * WriteCrashLog_RS and WriteClinicalLog_RS it builds a CommandResponse subtype, which then gets
 * the first chance at later tags through parseElement. For SendLogData_RQ it builds a StringResult
 * whose text comes from a Date element. At the closing Body tag the response is returned if one
 * was built, otherwise the StringResult, which may be null.
 */
package com.dorsaza.app.digistatmobile.modules.log;

import xml.ParsedMessage;
import xml.CommandResponse;

import app.modules2.DataModule;

import placeholder.PlaceholderData;

import placeholder.PlaceholderMarker;

import placeholder.StringResult;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LogParser extends DataModule
{
    public LogParser()
    {
        super();
    }

    @Override
    public ParsedMessage parseCommand(String source, String destination, XmlPullParser xpp)
    {
        try
        {
            String command;

            int eventType = xpp.getEventType();
            CommandResponse pending = null;
            StringResult logData = null;

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String tag = xpp.getName();

                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // Only the CommandResponse in pending is offered tags through
                        // parseElement. The StringResult gets its text only from the Date check
                        // below.
                        if ((pending == null) || !pending.parseElement(xpp, tag))
                        {
                            if (tag.equalsIgnoreCase("Command"))
                            {
                                xpp.next();
                                command = xpp.getText();

                                if (command.equalsIgnoreCase("WriteCrashLog_RS"))
                                {
                                    pending = new PlaceholderMarker();
                                    pending.name = command;
                                    pending.source = source;
                                    pending.destination = destination;
                                }
                                else if (command.equalsIgnoreCase("SendLogData_RQ"))
                                {
                                    logData = new StringResult();
                                    // text starts as null, which LogModule treats the same as
                                    // "all" when no Date element follows.
                                    logData.text = null;
                                    logData.name = command;
                                    logData.source = source;
                                    logData.destination = destination;
                                }
                                else if (command.equalsIgnoreCase("WriteClinicalLog_RS"))
                                {
                                    pending = new PlaceholderData();
                                    pending.name = command;
                                    pending.source = source;
                                    pending.destination = destination;
                                }
                            }

                            // A Date element seen before the SendLogData_RQ command is ignored,
                            // because logData is still null then.
                            if ((logData != null) && tag.equalsIgnoreCase("Date"))
                            {
                                xpp.next();
                                logData.text = xpp.getText();
                            }
                        }
                    break;
                    case XmlPullParser.END_TAG:
                        if (tag.equalsIgnoreCase("Body"))
                        {
                            // If both objects were somehow built, the CommandResponse wins and
                            // logData is dropped.
                            if (pending != null)
                            {
                                return pending;
                            }

                            // Null when none of the three commands was seen.
                            return logData;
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
