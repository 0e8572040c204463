/*
 * Turns an incoming XML command message into a typed request object by walking a pull parser one
 * event at a time. The text of the Command element picks which object is built, and the same parse
 * then fills that object from the child elements that follow, each element's text being read by
 * stepping the parser onto it. For alarm lists it keeps a current alarm and two flags across loop
 * turns, so beds, driver ids and hide-beds settings are attached only while inside the matching
 * Alarm or Beds element. Parsing ends and the object is returned at the closing Body tag; unknown
 * commands and parse errors yield null.
 */
package com.dorsaza.app.digistatmobile.modules.communication;

import app.collections.ViewUtils;

import app.messaging.AlarmNode;
import xml.ParsedMessage;

import app.modules2.DataModule;

import alarm.AddTechnicalAlarmsRequest;
import alarm.AlarmInfo;
import alarm.AlarmList;
import alarm.AlarmListResponse;
import alarm.AlarmLabel;
import alarm.AlarmRequest;
import alarm.AlarmText;

import app.alarm.Alarm;
import app.alarm.AlarmConfig;
import app.alarm.AlarmDetails;
import app.alarm.AlarmPriority;

import app.archive.Logger2;

import utils.ToastUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tag names are matched case-insensitively throughout, and each field handler advances the parser
 * once to reach the element's text.
 */
public class CommunicationParser extends DataModule {

    /**
     * Fills the single alarm of an AlarmRequest from one start tag, leaving the parser on that
     * element's text; tags it does not know are ignored without moving the parser.
     */
    public static void parseAlarmField(XmlPullParser parser, String tagName, AlarmRequest alarmRequest) throws IOException, XmlPullParserException {
        if (tagName.equalsIgnoreCase("ID")) {
            parser.next();
            alarmRequest.alarm.message = parser.getText();
        } else if (tagName.equalsIgnoreCase("Priority")) {
            parser.next();
            AlarmDetails alarmDetails = alarmRequest.alarm;
            String priority = parser.getText();
            // Converte il testo in un intero e poi determina la priorità
            AlarmPriority alarmPriority = AlarmPriority.DEFAULT; // Valore di default
            try {
                switch (Integer.valueOf(priority)) {
                    case 1:
                        alarmPriority = AlarmPriority.LOW;
                        break;
                    case 2:
                        alarmPriority = AlarmPriority.NORMAL;
                        break;
                    case 3:
                        alarmPriority = AlarmPriority.HIGH;
                        break;
                }
            } catch (Exception ex) {
                Logger2.error(AlarmPriority.TAG, ex.getMessage());
            }
            alarmDetails.priority = alarmPriority;
        } else if (tagName.equalsIgnoreCase("Message")) {
            parser.next();
            // If Message is empty, the text is null and sound is set to null.
            String sound = parser.getText();
            // Surrounding whitespace is removed, so " beep " is stored as "beep".
            alarmRequest.alarm.sound = sound != null ? sound.trim() : null;
        } else if (tagName.equalsIgnoreCase("Title")) {
            parser.next();
            alarmRequest.alarm.title = parser.getText();
        } else if (tagName.equalsIgnoreCase("Action")) {
            parser.next();
            alarmRequest.alarm.icon = parser.getText(); // we use icon field to store action
        }
    }

    /**
     * Builds the result on the first Command element and keeps filling it until the closing Body
     * tag returns it. The parser is read from its current event, so a caller may pass one already
     * positioned inside the document. Returns null for an unhandled command, for any exception, or
     * when the document ends without a closing Body.
     */
    @Override
    public final ParsedMessage parseCommand(String messageId, String senderId, XmlPullParser parser) {
        String tag;
        AlarmNode returnParam = null;
        Alarm curAlarm = null;
        boolean isTechnical = false, isBed = false;

        try {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                tag = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The command name is the element's text, so the parser is stepped once
                        // onto that text before reading it.
                        if (tag.equalsIgnoreCase("Command")) {
                            parser.next();
                            String command = parser.getText();

                            if (command.equalsIgnoreCase("Communication_RQ")) {
                                returnParam = new AlarmRequest();
                            } else if (command.equalsIgnoreCase("AddTechnicalAlarms_RQ")) {
                                returnParam = new AddTechnicalAlarmsRequest();
                            } else if (command.equalsIgnoreCase("RemoveTechnicalAlarms_RQ")) {
                                returnParam = new AlarmListResponse();
                            } else if (command.equalsIgnoreCase("UpdateConfiguration_RQ")) {
                                AlarmInfo info = new AlarmInfo();
                                info.details = new AlarmConfig();
                                returnParam = info;
                            } else if (command.equalsIgnoreCase("GetConfiguration_RQ")) {
                                returnParam = new AlarmText();
                            } else if (command.equalsIgnoreCase("GetSourceRef_RQ")) {
                                AlarmLabel label = new AlarmLabel();
                                // Starts as an empty string so the label is non-null even when no
                                // ReqID element follows.
                                label.label = "";
                                returnParam = label;
                            } else {
                                Logger2.warn("CommunicationParser", "parseMessage: WARN: Command not handled: " + command);
                                // Returning here stops the parse at once, so nothing after an
                                // unknown command is read.
                                return null;
                            }
                            // Shared header fields are set on every handled command type: the
                            // message id goes to source and the sender id to destination.
                            returnParam.name = command;
                            returnParam.source = messageId;
                            returnParam.destination = senderId;
                        }

                        // Runs on every start tag; tags seen before Command find no result object
                        // yet and are skipped.
                        if (returnParam instanceof AlarmRequest) {
                            parseAlarmField(parser, tag, (AlarmRequest)returnParam);
                        } else if (returnParam instanceof AlarmList) {
                            // Beds and IDBed use the isBed flag, set by the opening Beds tag and
                            // cleared by its closing tag, so bed ids count only inside a Beds
                            // element.
                            if (tag.equalsIgnoreCase("Beds")) {
                                isBed = true;
                            } else if (tag.equalsIgnoreCase("IDBed")) {
                                if (isBed) {
                                    parser.next();
                                    String b = parser.getText();
                                    // A bed id already in the list is not added again, so repeated
                                    // IDBed entries leave one copy.
                                    if (!curAlarm.beds.contains(b)) {
                                        curAlarm.beds.add(b);
                                    }
                                }
                            } else if (tag.equalsIgnoreCase("DeviceDriverId")) {
                                // isTechnical is true only between an Alarm start and end tag, so
                                // these two settings are read only inside an alarm element.
                                if (isTechnical) {
                                    parser.next();
                                    curAlarm.setDriverId(parser.getText());
                                }
                            } else if (tag.equalsIgnoreCase("HideBeds")) {
                                if (isTechnical) {
                                    parser.next();
                                    curAlarm.hideBeds = ToastUtils.parseBoolean(parser.getText());
                                }
                            }

                            // Each opening Alarm tag starts a fresh alarm that collects the fields
                            // below until its closing tag adds it to the list.
                            if (tag.equalsIgnoreCase("Alarm")) {
                                isTechnical = true;
                                curAlarm = new Alarm();
                            } else if (tag.equalsIgnoreCase("ID") && curAlarm != null) {
                                parser.next();
                                curAlarm.id = parser.getText();
                            } else if (tag.equalsIgnoreCase("Title") && curAlarm != null) {
                                parser.next();
                                curAlarm.title = parser.getText();
                            } else if (tag.equalsIgnoreCase("Message") && curAlarm != null) {
                                parser.next();
                                curAlarm.message = parser.getText();
                            } else if (tag.equalsIgnoreCase("AlarmType") && curAlarm != null) {
                                parser.next();
                                curAlarm.setAlarmType(parser.getText());
                            } else if (tag.equalsIgnoreCase("BannerText") && curAlarm != null) {
                                parser.next();
                                curAlarm.bannerText = parser.getText();
                            } else if (tag.equalsIgnoreCase("NotificationBig") && curAlarm != null) {
                                parser.next();
                                curAlarm.bigNotif = parser.getText();
                            } else if (tag.equalsIgnoreCase("NotificationSmall") && curAlarm != null) {
                                parser.next();
                                curAlarm.smallNotif = parser.getText();
                            } else if (tag.equalsIgnoreCase("Priority") && curAlarm != null) {
                                parser.next();
                                String priority = parser.getText();
                                // The priority text is only checked for being an integer here,
                                // with a warning logged when it is not.
                                try {
                                    Integer.parseInt(priority);
                                } catch (Exception ex) {
                                    ViewUtils.logWarning("Invalid Priority", priority, "a");
                                }
                            }
                        } else if (returnParam instanceof AlarmInfo) {
                            AlarmInfo info = (AlarmInfo) returnParam;
                            if (tag.equalsIgnoreCase("ServerAddress")) {
                                parser.next();
                                info.details.name = parser.getText();
                            } else if (tag.equalsIgnoreCase("ServerUrl")) {
                                parser.next();
                                info.details.value = parser.getText();
                            } else if (tag.equalsIgnoreCase("ServerPort")) {
                                parser.next();
                                // A port that is not a number throws NumberFormatException, which
                                // the general catch turns into a null result for the whole
                                // message.
                                info.details.type = Integer.valueOf(parser.getText());
                            } else if (tag.equalsIgnoreCase("QuareriaLauncher")) {
                                parser.next();
                                info.details.enabled = ToastUtils.parseBoolean(parser.getText());
                            } else if (tag.equalsIgnoreCase("ID")) {
                                parser.next();
                                info.details.label = parser.getText();
                            }
                        } else if (returnParam instanceof AlarmText) {
                            AlarmText text = (AlarmText) returnParam;
                            if (tag.equalsIgnoreCase("ID")) {
                                parser.next();
                                text.text = parser.getText();
                            }
                        } else if (returnParam instanceof AlarmLabel) {
                            AlarmLabel label = (AlarmLabel) returnParam;
                            if (tag.equalsIgnoreCase("ReqID")) {
                                parser.next();
                                label.label = parser.getText();
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // The closing Body tag ends parsing and hands back whatever has been
                        // built, which is still null if no Command appeared.
                        if (tag.equalsIgnoreCase("Body")) {
                            return returnParam;
                        } else if (tag.equalsIgnoreCase("Alarm")) {
                            isTechnical = false;
                            if (returnParam instanceof AlarmList && curAlarm != null) {
                                // Null string fields are normalized before the alarm joins the
                                // list; clearing curAlarm afterwards stops later tags from writing
                                // into an alarm already added.
                                curAlarm.normalizeNullStrings();
                                ((AlarmList) returnParam).alarms.add(curAlarm);
                                curAlarm = null;
                            }
                        } else if (tag.equalsIgnoreCase("Beds")) {
                            isBed = false;
                        }
                        break;
                    default:
                        break;
                }

                // Advancing happens once per turn; field handlers that already called next leave
                // the parser on the text event, which this call then moves past.
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            ViewUtils.logError("parseMessage:: xml parsing error: ", e.getMessage(), "CommunicationParser");
            return null;
        } catch (Exception ex) {
            ViewUtils.logError("parseMessage:: error: ", ex.getMessage(), "CommunicationParser");
            return null;
        }
        // Reached only when the document ends before a closing Body tag.
        return null;
    }
}
