/*
 * Turns an alarm-filter XML message from the pull parser into one of five message objects.
 * parseCommand walks start and end tags in one loop: the text of the Command tag picks the message
 * type, later AlarmFilter, BedId, ActivationDate and Duration tags fill AlarmEvent objects, and
 * the end of Body returns the message. A command other than the five known ones leaves the message
 * null, so null is returned. Caught parser and I/O exceptions are printed and also end in null, as
 * does a document that ends before Body closes.
 */
package com.dorsaza.app.digistatmobile.modules.alarmfilter;

import alarmmessages.AlarmFilterForBedResponse;
import alarmmessages.AlarmFilterListResponse;
import alarmmessages.SetAlarmFilterResponse;
import alarmmessages.SetMultipleAlarmFilterResponse;
import alarmmessages.UpdateAlarmFilterRequest;

import alarm.AlarmEvent;

import xml.ParsedMessage;

import app.modules2.DataModule;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlarmFilterParser extends DataModule {
    
	/**
	 * Reading starts from the parser's current event; source and destination are copied onto the
	 * message once its type is known.
	 */
	@Override
	public final ParsedMessage parseCommand(String source, String destination,
			XmlPullParser parser) {
		try {
			// Used only for the list response: it holds the filter being read until its
			// AlarmFilter end tag appends it.
			AlarmEvent alarmEvent = null;
			ParsedMessage msg = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// try parsers
					boolean parsed = false;
					// Once the message type is known, its own parseElement gets the first chance at
					// every start tag. A tag it consumes is not examined below.
					if (msg != null) {
						if (msg.parseElement(parser, name)) {
							parsed = true;
						}
					}
					if (parsed) {
						break;
					}

					if (name.equalsIgnoreCase("Command")) {
						// Advances to the text inside Command; the loop's own next() then lands on
						// its end tag.
						eventType = parser.next();
						String command = parser.getText();
						if (command.equalsIgnoreCase("UpdateAlarmFilter_RQ")) {
							msg = new UpdateAlarmFilterRequest();
							((UpdateAlarmFilterRequest) msg).alarmEvent = null;
						} else if (command.equalsIgnoreCase("GetAlarmFilters_RS")) {
							msg = new AlarmFilterListResponse();
							((AlarmFilterListResponse) msg).alarmEvents = new ArrayList<AlarmEvent>();
						} else if (command
								.equalsIgnoreCase("GetAlarmFilterForBed_RS")) {
							msg = new AlarmFilterForBedResponse();
							((AlarmFilterForBedResponse) msg).alarmEvent = null;
						} else if (command
								.equalsIgnoreCase("SetAlarmFilter_RS")) {
							msg = new SetAlarmFilterResponse();
							((SetAlarmFilterResponse) msg).alarmEvent = null;
						} else if (command
								.equalsIgnoreCase("SetMultipleAlarmFilter_RS")) {
							msg = new SetMultipleAlarmFilterResponse();
							((SetMultipleAlarmFilterResponse) msg).alarmEvents = new ArrayList<AlarmEvent>();
						}
						// msg stays null for an unknown command, and every later tag is ignored
						// until Body ends.
						if (msg != null) {
							msg.name = command;
							msg.source = source;
							msg.destination = destination;
						}
					}
					if (msg instanceof UpdateAlarmFilterRequest) {
						// For the single-event types AlarmFilter must open before BedId,
						// ActivationDate or Duration, since those write into the event it creates.
						if (name.equalsIgnoreCase("AlarmFilter")) {
							((UpdateAlarmFilterRequest) msg).alarmEvent = new AlarmEvent();
						} else if (name.equalsIgnoreCase("BedId")) {
							eventType = parser.next();
							((UpdateAlarmFilterRequest) msg).alarmEvent.bedId = parser
									.getText();
						} else if (name.equalsIgnoreCase("ActivationDate")) {
							// Long.valueOf throws NumberFormatException on non-numeric text; only
							// XmlPullParserException and IOException are caught below, so that
							// exception leaves this method.
							eventType = parser.next();
							((UpdateAlarmFilterRequest) msg).alarmEvent.startTime = Long
									.valueOf(parser.getText());
						} else if (name.equalsIgnoreCase("Duration")) {
							eventType = parser.next();
							((UpdateAlarmFilterRequest) msg).alarmEvent.delayMinutes = Integer
									.valueOf(parser.getText());
						}
					} else if (msg instanceof AlarmFilterListResponse) {
						// An AlarmFilterList tag starts a fresh list, dropping anything gathered
						// before it.
						if (name.equalsIgnoreCase("AlarmFilterList")) {
							((AlarmFilterListResponse) msg).alarmEvents = new ArrayList<AlarmEvent>();
						} else if (name.equalsIgnoreCase("AlarmFilter")) {
							// The field tags below are applied only once an AlarmFilter has
							// opened; before that they are ignored.
							alarmEvent = new AlarmEvent();
						} else if (name.equalsIgnoreCase("BedId")
								&& alarmEvent != null) {
							eventType = parser.next();
							alarmEvent.bedId = parser.getText();
						} else if (name.equalsIgnoreCase("ActivationDate")
								&& alarmEvent != null) {
							eventType = parser.next();
							alarmEvent.startTime = Long.valueOf(parser
									.getText());
						} else if (name.equalsIgnoreCase("Duration")
								&& alarmEvent != null) {
							eventType = parser.next();
							alarmEvent.delayMinutes = Integer.valueOf(parser
									.getText());
						}
					} else if (msg instanceof SetAlarmFilterResponse) {
						if (name.equalsIgnoreCase("AlarmFilter")) {
							((SetAlarmFilterResponse) msg).alarmEvent = new AlarmEvent();
						} else if (name.equalsIgnoreCase("BedId")) {
							eventType = parser.next();
							((SetAlarmFilterResponse) msg).alarmEvent.bedId = parser
									.getText();
						} else if (name.equalsIgnoreCase("ActivationDate")) {
							eventType = parser.next();
							((SetAlarmFilterResponse) msg).alarmEvent.startTime = Long
									.valueOf(parser.getText());
						} else if (name.equalsIgnoreCase("Duration")) {
							eventType = parser.next();
							((SetAlarmFilterResponse) msg).alarmEvent.delayMinutes = Integer
									.valueOf(parser.getText());
						}
					} else if (msg instanceof SetMultipleAlarmFilterResponse) {
						// Each AlarmFilter appends a new event, and the field tags after it write
						// into lastAlarmEvent().
						if (name.equalsIgnoreCase("AlarmFilter")) {
							((SetMultipleAlarmFilterResponse) msg).alarmEvents
									.add(new AlarmEvent());
						} else if (name.equalsIgnoreCase("BedId")) {
							eventType = parser.next();
							((SetMultipleAlarmFilterResponse) msg)
									.lastAlarmEvent().bedId = parser.getText();
						} else if (name.equalsIgnoreCase("ActivationDate")) {
							eventType = parser.next();
							((SetMultipleAlarmFilterResponse) msg)
									.lastAlarmEvent().startTime = Long
									.parseLong(parser.getText());
						} else if (name.equalsIgnoreCase("Duration")) {
							eventType = parser.next();
							((SetMultipleAlarmFilterResponse) msg)
									.lastAlarmEvent().delayMinutes = Integer
									.parseInt(parser.getText());
						}
					} else if (msg instanceof AlarmFilterForBedResponse) {
						if (name.equalsIgnoreCase("AlarmFilter")) {
							((AlarmFilterForBedResponse) msg).alarmEvent = new AlarmEvent();
						} else if (name.equalsIgnoreCase("BedId")) {
							eventType = parser.next();
							((AlarmFilterForBedResponse) msg).alarmEvent.bedId = parser
									.getText();
						} else if (name.equalsIgnoreCase("ActivationDate")) {
							eventType = parser.next();
							((AlarmFilterForBedResponse) msg).alarmEvent.startTime = Long
									.valueOf(parser.getText());
						} else if (name.equalsIgnoreCase("Duration")) {
							eventType = parser.next();
							((AlarmFilterForBedResponse) msg).alarmEvent.delayMinutes = Integer
									.valueOf(parser.getText());
						}
					}
					break;

				case XmlPullParser.END_TAG:
					// The end of Body ends parsing, so nothing after it in the document is read.
					if (name.equalsIgnoreCase("Body")) {
						return msg;
					} else if (name.equalsIgnoreCase("AlarmFilter")) {
						// Only the list response collects events on end tags; the other types
						// attach theirs at the start tag.
						if (msg instanceof AlarmFilterListResponse) {
							((AlarmFilterListResponse) msg).alarmEvents
									.add(alarmEvent);
						}
					}
					break;
				}
				// get next
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a caught exception or when END_DOCUMENT comes without a closing Body.
		return null;
	}
}
