/*
 * Turns one XML collect-module message into a typed response object. parseCommand walks the
 * pull-parser events once. The Command element's text picks one of nine message classes, and later
 * elements are either offered to that object's parseElement or read here. For the four status
 * types they fill RecordingStatus records, and for MessageBuffer they fill DeviceInfo and
 * DeviceParam records, which closing tags then attach to the message. The object is returned when
 * the Body element closes; a document that ends without that, or a parse, I/O or number-format
 * error, gives null.
 */
package com.dorsaza.app.digistatmobile.modules.collect;

import xml.CommandResponse;
import xml.ParsedMessage;

import app.modules2.DataModule;

import app.messages3.EventHolder;
import app.messages3.FilterList;
import app.messages3.PollHolder;
import app.messages3.SyncHolder;
import app.messages3.CollectStatusHolder;
import app.messages3.EntryList;
import app.messages3.CollectHolder;
import app.messages3.StatusHolder;
import app.messages3.MessageBuffer;

import devices.DeviceInfo;
import device.DeviceParam;

import recordingstatus.RecordingStatus;

import app.archive.Logger2;

import utils.ToastUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CLParser extends DataModule {

    /**
     * Parsing starts at the parser's current event, so earlier elements are not seen. source and
     * destination are only copied onto the created message.
     */
    @Override
    public final ParsedMessage parseCommand(String source, String destination, XmlPullParser xmlPullParser) {
        try {
            // The message being built. It stays null until a known Command is read, and while it
            // is null nothing below is stored, because every storing branch tests its class.
            CommandResponse entryList = null;
            DeviceInfo deviceInfo = null;
            RecordingStatus recordingStatus = null;
            DeviceParam deviceParam = null;
            // body turns true at the Body start tag, and error at an Error start tag, which is
            // matched case-sensitively unlike the other names. Together they decide whether
            // parseElement is consulted.
            boolean body = false;
            boolean error = false;
            // These flags mark whether the parser is inside a Device or a Param element, so that
            // shared names such as Name reach the right record.
            boolean isDevice = false;
            boolean isParam = false;
            // Each pass handles the current event and then advances with the next() at the end of
            // the loop. Branches that call next() themselves step over the element text, so the
            // loop's next() lands on the END_TAG.
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xmlPullParser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (name.equalsIgnoreCase("Command")) {
                        // Steps onto the text inside Command. The name read at the top of the loop
                        // stays Command, so the same element is then also put through the test
                        // below.
                        xmlPullParser.next();
                        String text = xmlPullParser.getText();
                        // Each known command name, compared ignoring case, creates a different
                        // message class; for example, MonitorStop_RS gives an EventHolder and
                        // Acquisition_RQ a MessageBuffer.
                        if (text.equalsIgnoreCase("GetCollectStatus_RS")) {
                            entryList = new EntryList();
                            entryList.name = text;
                            entryList.source = source;
                            entryList.destination = destination;
                        } else if (text.equalsIgnoreCase("RefreshCollectStatus_RS")) {
                            entryList = new FilterList();
                            entryList.name = text;
                            entryList.source = source;
                            entryList.destination = destination;
                        } else if (text.equalsIgnoreCase("GetPatientCollectStatus_RS")) {
                            entryList = new CollectHolder();
                            entryList.name = text;
                            entryList.source = source;
                            entryList.destination = destination;
                        } else if (text.equalsIgnoreCase("SetCollectStatus_RS")) {
                            entryList = new PollHolder();
                            entryList.name = text;
                            entryList.source = source;
                            entryList.destination = destination;
                        } else if (text.equalsIgnoreCase("StopCollectStatus_RS")) {
                            entryList = new SyncHolder();
                            entryList.name = text;
                            entryList.source = source;
                            entryList.destination = destination;
                        } else if (text.equalsIgnoreCase("MonitorStart_RS")) {
                            entryList = new StatusHolder();
                            entryList.name = text;
                            entryList.source = source;
                            entryList.destination = destination;
                        } else if (text.equalsIgnoreCase("MonitorStop_RS")) {
                            entryList = new EventHolder();
                            entryList.name = text;
                            entryList.source = source;
                            entryList.destination = destination;
                        } else if (text.equalsIgnoreCase("Acquisition_RQ")) {
                            entryList = new MessageBuffer();
                            entryList.name = text;
                            entryList.source = source;
                            entryList.destination = destination;
                        } else if (text.equalsIgnoreCase("UpdateCollectStatus_RQ")) {
                            entryList = new CollectStatusHolder();
                            entryList.name = text;
                            entryList.source = source;
                            entryList.destination = destination;
                        } else {
                            // An unknown command leaves entryList null, so the rest of the
                            // document is read without storing anything and the closing Body
                            // returns null.
                            Logger2.warn("CLParser", "parseMessage: WARN: Command not handled: " + text);
                        }
                    }
                    // elements the message does not consume itself are parsed here
                    if (entryList == null || (body && !error) || !entryList.parseElement(xmlPullParser, name)) {
                        // The test above calls parseElement until Body is entered and again after
                        // an Error element, but never in between. In Command, Status, Body,
                        // CollectStatus, the first three go to parseElement first and are handled
                        // here only if it returns false, while CollectStatus inside Body comes
                        // here directly. An Error element inside Body also skips parseElement,
                        // because error is still false when it is tested.
                        if (name.equalsIgnoreCase("Body")) {
                            body = true;
                        }
                        if (name.equals("Error")) {
                            error = true;
                        }
                        if ((entryList instanceof EntryList) || (entryList instanceof FilterList) || (entryList instanceof CollectHolder) || (entryList instanceof CollectStatusHolder)) {
                            if (name.equalsIgnoreCase("CollectStatus")) {
                                // A CollectStatus start tag begins a fresh record that the child
                                // elements below fill one field at a time. The previous record
                                // survives only if its closing tag already stored it in the
                                // message.
                                recordingStatus = new RecordingStatus();
                            } else if (name.equalsIgnoreCase("PatientRef")) {
                                // next() moves onto the text event, and the loop's own next() then
                                // reaches the END_TAG. An empty element gives null text, and that
                                // null or non-numeric text throws NumberFormatException, which
                                // this method reports as null.
                                xmlPullParser.next();
                                recordingStatus.counters.startCount = Integer.valueOf(Integer.parseInt(xmlPullParser.getText()));
                            } else if (name.equalsIgnoreCase("BedRef")) {
                                xmlPullParser.next();
                                // Integer.parseInt accepts an optional sign, so "-3" is stored,
                                // but "3.0" or " 3" throws and the whole parse returns null.
                                recordingStatus.counters.stopCount = Integer.valueOf(Integer.parseInt(xmlPullParser.getText()));
                            } else if (name.equalsIgnoreCase("LocationRef")) {
                                xmlPullParser.next();
                                recordingStatus.counters.errorCount = Integer.valueOf(Integer.parseInt(xmlPullParser.getText()));
                            } else if (name.equalsIgnoreCase("IsSystem")) {
                                xmlPullParser.next();
                                ToastUtils.parseBoolean(xmlPullParser.getText());
                                recordingStatus.getClass();
                            } else if (name.equalsIgnoreCase("Mode")) {
                                xmlPullParser.next();
                                // The integer text is converted through mapCollectMode, and that
                                // result, not the raw number, is stored as mode.
                                recordingStatus.mode = androidx.savedstate.SavedStateHelpers.mapCollectMode(Integer.valueOf(Integer.parseInt(xmlPullParser.getText())));
                            } else if (name.equalsIgnoreCase("StartDateTimeUTC")) {
                                xmlPullParser.next();
                                // Times are read with Long.parseLong, so values beyond the int
                                // range, such as 3000000000, still parse; empty or fractional text
                                // ends the parse with null.
                                recordingStatus.startTime = Long.valueOf(Long.parseLong(xmlPullParser.getText()));
                            } else if (name.equalsIgnoreCase("EndDateTimeUTC")) {
                                xmlPullParser.next();
                                recordingStatus.stopTime = Long.valueOf(Long.parseLong(xmlPullParser.getText()));
                            } else if (name.equalsIgnoreCase("SamplingSeconds")) {
                                xmlPullParser.next();
                                recordingStatus.sequence = Integer.valueOf(Integer.parseInt(xmlPullParser.getText()));
                            } else if (name.equalsIgnoreCase("IsRecording")) {
                                xmlPullParser.next();
                                // IsRecording text goes through ToastUtils.parseBoolean.
                                // DefaultMode, below, uses the same mapping as Mode but is stored
                                // as status.statusCode.
                                recordingStatus.status.isRecording = ToastUtils.parseBoolean(xmlPullParser.getText());
                            } else if (name.equalsIgnoreCase("DefaultMode")) {
                                xmlPullParser.next();
                                recordingStatus.status.statusCode = androidx.savedstate.SavedStateHelpers.mapCollectMode(Integer.valueOf(Integer.parseInt(xmlPullParser.getText())));
                            }
                        } else if (entryList instanceof MessageBuffer) {
                            // For MessageBuffer, a Device start tag creates a DeviceInfo and a
                            // Param start tag a DeviceParam. The flags set here stay true until
                            // the matching end tag clears them.
                            if (name.equalsIgnoreCase("Device")) {
                                deviceInfo = new DeviceInfo();
                                isDevice = true;
                            } else if (name.equalsIgnoreCase("Param")) {
                                deviceParam = new DeviceParam();
                                isParam = true;
                            } else if (name.equalsIgnoreCase("DriverID")) {
                                xmlPullParser.next();
                                // DriverID is stored only once a Device has been opened; one
                                // appearing before any Device is read past and dropped.
                                if (deviceInfo != null) {
                                    deviceInfo.setDriverId(xmlPullParser.getText());
                                }
                            } else if (name.equalsIgnoreCase("Code") && isParam) {
                                xmlPullParser.next();
                                deviceParam.setCode(xmlPullParser.getText());
                            } else if (name.equalsIgnoreCase("Name") && isParam) {
                                xmlPullParser.next();
                                deviceParam.setName(xmlPullParser.getText());
                            } else if (name.equalsIgnoreCase("Value") && isParam) {
                                xmlPullParser.next();
                                deviceParam.setValue(xmlPullParser.getText());
                            } else if (name.equalsIgnoreCase("Unit") && isParam) {
                                xmlPullParser.next();
                                deviceParam.setUnit(xmlPullParser.getText());
                            } else if (name.equalsIgnoreCase("Time") && isParam) {
                                xmlPullParser.next();
                                xmlPullParser.getText();
                                deviceParam.getClass();
                            } else if (name.equalsIgnoreCase("BedID")) {
                                // BedID and PatientID text goes straight onto the message's
                                // buffer, as third and second, wherever those elements appear.
                                xmlPullParser.next();
                                ((MessageBuffer) entryList).buffer.third = xmlPullParser.getText();
                            } else if (name.equalsIgnoreCase("PatientID")) {
                                xmlPullParser.next();
                                ((MessageBuffer) entryList).buffer.second = xmlPullParser.getText();
                            } else if (name.equalsIgnoreCase("PhysicalDeviceNumber")) {
                                xmlPullParser.next();
                                xmlPullParser.getText();
                                deviceInfo.getClass();
                            } else if (name.equalsIgnoreCase("Name") && isDevice && !isParam) {
                                xmlPullParser.next();
                                deviceInfo.setName(xmlPullParser.getText());
                            } else if (name.equalsIgnoreCase("Serial") && isDevice && !isParam) {
                                xmlPullParser.next();
                                deviceInfo.setSerial(xmlPullParser.getText());
                            } else if (name.equalsIgnoreCase("Number") && isDevice && !isParam) {
                                xmlPullParser.next();
                                deviceInfo.setNumber(xmlPullParser.getText());
                            } else if (name.equalsIgnoreCase("Type") && isDevice && !isParam) {
                                xmlPullParser.next();
                                deviceInfo.setType(xmlPullParser.getText());
                            } else if (name.equalsIgnoreCase("SubType") && isDevice && !isParam) {
                                xmlPullParser.next();
                                deviceInfo.setSubType(xmlPullParser.getText());
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The closing Body tag is the only point that returns the built message, and
                    // whatever follows it in the document is not read.
                    if (name.equalsIgnoreCase("Body")) {
                        return entryList;
                    }
                    // A closing CollectStatus appends the current record for EntryList and
                    // FilterList, but sets it as the single record for the two holder types. With
                    // several CollectStatus elements, a holder therefore keeps the last one.
                    if (entryList instanceof EntryList) {
                        if (name.equalsIgnoreCase("CollectStatus")) {
                            ((EntryList) entryList).items.add(recordingStatus);
                        }
                    } else if (entryList instanceof FilterList) {
                        if (name.equalsIgnoreCase("CollectStatus")) {
                            ((FilterList) entryList).items.add(recordingStatus);
                        }
                    } else if (entryList instanceof CollectHolder) {
                        if (name.equalsIgnoreCase("CollectStatus")) {
                            ((CollectHolder) entryList).collect = recordingStatus;
                        }
                    } else if (entryList instanceof CollectStatusHolder) {
                        if (name.equalsIgnoreCase("CollectStatus")) {
                            ((CollectStatusHolder) entryList).status = recordingStatus;
                        }
                    } else if (entryList instanceof MessageBuffer) {
                        // A closing Device stores its DeviceInfo as buffer.first. A closing Param
                        // adds the current DeviceParam to the params of whatever DeviceInfo
                        // buffer.first holds at that moment.
                        if (name.equalsIgnoreCase("Device")) {
                            ((MessageBuffer) entryList).buffer.first = deviceInfo;
                            isDevice = false;
                        } else if (name.equalsIgnoreCase("Param")) {
                            ((DeviceInfo) ((MessageBuffer) entryList).buffer.first).params.add(deviceParam);
                            // Only isParam is cleared, so later Name or Serial elements in the
                            // same Device go back to the device record.
                            isParam = false;
                        }
                    }
                }
                eventType = xmlPullParser.next();
            }
            // END_DOCUMENT was reached without a closing Body, so no message is returned.
            return null;
        } catch (XmlPullParserException e) {
            // Parse, I/O and number format errors are logged and reported as null, just like a
            // missing Body.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }
}
