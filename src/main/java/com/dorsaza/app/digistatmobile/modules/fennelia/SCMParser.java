/*
 * Turns one XML command message, read from an XmlPullParser, into a typed CommandResponse.
 * parseCommand walks the pull events in order. The text of the Command element picks the response
 * subclass. Later start tags fill that response's fields or a per-item object, and the matching
 * end tags append each finished item to the response's lists. The response is returned only at the
 * closing Body tag; otherwise the result is null. Snapshot fields used by two command types are
 * filled through the static parseField helper, and all parse state is local to one call.
 */
package com.dorsaza.app.digistatmobile.modules.fennelia;

import app.collections.ViewUtils;

import xml.CommandResponse;
import xml.ParsedMessage;

import device.AlarmInfo;
import device.DeviceParam;

import xml.message.AckMessage;
import xml.message.BedInfo;
import xml.message.BedRecordBatch;
import xml.message.DeviceEvent;
import xml.message.DeviceEventByUniteSnapshotResponse;
import xml.message.DisconnectionRequest;
import xml.message.HeartbeatMessage;
import xml.message.PingRequest;
import xml.message.ReconnectBatch;
import xml.message.ReportBatch;
import xml.message.SessionHolder;
import xml.message.StatusMessage;
import xml.message.UpdateStatusResponse;

import app.geometry.ExtraItemSet;
import app.geometry.SnapshotDetails;

import app.state.RunState;

import app.archive.Logger2;

import app.modules2.DataModule;

import app.util.ToastUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides this module's message parsing by overriding parseCommand from DataModule; it declares
 * no fields of its own, so nothing carries over from one parsed message to the next.
 */
public class SCMParser extends DataModule {

    /**
     * Copies the text of one snapshot child element into the matching SnapshotDetails field,
     * matching tag names case-insensitively. parseCommand calls it on a START_TAG. For a known tag
     * it advances once to the content and reads getText, leaving the parser there so the caller's
     * loop-level next() lands on the end tag. If objSnapshot is null, the text is still consumed
     * and only a warning naming the tag and response is logged. Unknown tag names are ignored
     * without advancing the parser.
     */
    public static void parseField(SnapshotDetails objSnapshot, CommandResponse response, XmlPullParser xpp, String tagName) throws IOException, XmlPullParserException {
        // parseCommand only calls this from a start tag, where getName returns the element name.
        if (tagName != null) {
            if (tagName.equalsIgnoreCase("WaveformId")) {
                // Move from the start tag to its content so getText returns the element text; for
                // example, <WaveformId>W7</WaveformId> stores "W7" in waveformId.
                xpp.next();
                if (objSnapshot != null) {
                    objSnapshot.waveformId = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            } else if (tagName.equalsIgnoreCase("Param")) {
                xpp.next();
                if (objSnapshot != null) {
                    objSnapshot.param = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            } else if (tagName.equalsIgnoreCase("Index")) {
                xpp.next();
                if (objSnapshot != null) {
                    // Index text is stepped over so the parser stays aligned with the other
                    // branches, but it is stored in no field.
                    xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            } else if (tagName.equalsIgnoreCase("EventTime")) {
                xpp.next();
                if (objSnapshot != null) {
                    objSnapshot.eventTime = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            } else if (tagName.equalsIgnoreCase("StartTime")) {
                xpp.next();
                if (objSnapshot != null) {
                    objSnapshot.startTime = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            } else if (tagName.equalsIgnoreCase("EndTime")) {
                xpp.next();
                if (objSnapshot != null) {
                    objSnapshot.endTime = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            } else if (tagName.equalsIgnoreCase("Description")) {
                xpp.next();
                if (objSnapshot != null) {
                    objSnapshot.description = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            } else if (tagName.equalsIgnoreCase("SamplesPerSec")) {
                xpp.next();
                if (objSnapshot != null) {
                    objSnapshot.samplesPerSec = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            } else if (tagName.equalsIgnoreCase("Scale")) {
                xpp.next();
                if (objSnapshot != null) {
                    objSnapshot.scale = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            } else if (tagName.equalsIgnoreCase("ParamUoM")) {
                xpp.next();
                if (objSnapshot != null) {
                    objSnapshot.paramUoM = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            } else if (tagName.equalsIgnoreCase("UoMID")) {
                xpp.next();
                if (objSnapshot != null) {
                    objSnapshot.uomId = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            }
        }

        // ExtraItemSet is a subtype of SnapshotDetails, so a waveform object gets every field
        // above plus Samples, whose text is kept in label; a plain SnapshotDetails ignores
        // Samples.
        if (objSnapshot instanceof ExtraItemSet) {
            if (tagName.equalsIgnoreCase("Samples")) {
                xpp.next();
                if (objSnapshot != null) {
                    ((ExtraItemSet)objSnapshot).label = xpp.getText();
                } else {
                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: Object is null! {%s/%s}", tagName, response));
                }
            }
        }
    }

    /**
     * Runs the pull loop from the parser's current event until END_DOCUMENT or the closing Body
     * tag, copying tag and target into each new response's source and destination. It returns the
     * response at </Body>. It returns null if the document ends first, if the parser throws, or if
     * no Command was recognised before </Body>, so callers must treat null as "no usable message".
     */
    @Override
    public final ParsedMessage parseCommand(String tag, String target, XmlPullParser xpp) {
        int nEventType = -1;                                    // event type
        CommandResponse argResponse = null;                     // Return value
        boolean bInError = false;                               // True if in error section
        boolean bInBody = false;                                // True if in message body section
        boolean isInDevice = false;                             // True if in a device section
        boolean isInParam = false;                              // True if in a param
        // item, objEvent, objBedInfo, objSnapshot and objSession each hold the element currently
        // being built: the opening tag replaces the object and the closing tag hands it to the
        // response, so each one only ever refers to the latest opened element of its kind.
        DeviceParam item = null;                                // Item in param list
        DeviceEvent objEvent = null;                            // Current device event
        BedInfo objBedInfo = null;                              // Current bed info
        SnapshotDetails objSnapshot = null;                     // Current snapshot
        ExtraItemSet objSession = null;                     // Detail of snapshot

        try {
            // Start from whatever event the parser is on now, so a caller can hand over a parser
            // already positioned partway into the document.
            nEventType = xpp.getEventType();
            while (nEventType != XmlPullParser.END_DOCUMENT) {
                // getName is null on text and document events; only the START_TAG and END_TAG
                // cases read it, so other events just fall through to next().
                String tagName = xpp.getName();

                switch (nEventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:

                        // The Command text decides the response subclass, and every later tag in
                        // the message is routed by that instanceof type; for example,
                        // <Command>GetEvents_RS</Command> creates a ReportBatch whose DeviceEvent
                        // children become list items. Command names are compared
                        // case-insensitively.
                        if (tagName.equalsIgnoreCase("Command")) {
                            // After next() the parser is on the text event; the loop's final
                            // next() then moves on to </Command>.
                            xpp.next();
                            // <Command>Ping_RQ</Command>
                            String command = xpp.getText();
                            if (command.equalsIgnoreCase("UpdateStatus_RQ")) {
                                argResponse = new UpdateStatusResponse();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            } else if (command.equalsIgnoreCase("MonitorStart_RS")) {
                                argResponse = new HeartbeatMessage();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            } else if (command.equalsIgnoreCase("MonitorStop_RS")) {
                                argResponse = new StatusMessage();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            } else if (command.equalsIgnoreCase("Acquisition_RQ")) {
                                argResponse = new DisconnectionRequest();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            } else if (command.equalsIgnoreCase("GetEvents_RS")) {
                                argResponse = new ReportBatch();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            } else if (command.equalsIgnoreCase("GetBedsStatus_RS")) {
                                argResponse = new BedRecordBatch();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            } else if (command.equalsIgnoreCase("GetLabelStatus_RS")) {
                                argResponse = new AckMessage();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            } else if (command.equalsIgnoreCase("ConfirmDisconnection_RS") || command.equalsIgnoreCase("ConfirmDisconnections_RS")) {
                                argResponse = new PingRequest();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            } else if (command.equalsIgnoreCase("GetDeviceSnapshotsDetails_RS")) {
                                argResponse = new ReconnectBatch();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            } else if (command.equalsIgnoreCase("GetSnapshotParamWaveform_RS")) {
                                argResponse = new SessionHolder();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            }else if (command.equalsIgnoreCase("GetDeviceEventByUniteSnapshot_RS")) {
                                argResponse = new DeviceEventByUniteSnapshotResponse();
                                argResponse.name = command;
                                argResponse.source = tag;
                                argResponse.destination = target;
                            } else {
                                // argResponse is left as it was, so for a first unrecognised
                                // command it stays null, no type branch below matches, and </Body>
                                // returns null.
                                Logger2.warn("SCMParser", "parseMessage: WARN: Command not handled: " + command);
                            }
                        }

                        // Give the object first try as the command specific handler may execute code.

                        if (argResponse != null && (!bInBody || bInError)) {
                            // The response gets the first look at each start tag before the body
                            // and inside any Error section; when parseElement returns true, the
                            // tag counts as handled and the flag and field logic below is skipped
                            // for it. Because this runs before the Body and Error flags are set,
                            // the Body start tag itself is offered here, and if parseElement
                            // claimed it, bInBody would stay false.
                            if (argResponse.parseElement(xpp,tagName)) {
                                // This break leaves the switch, so the loop still advances with
                                // next() as for any other tag.
                                break;
                            }
                        }

                        // bInBody is set once and never cleared, which stops parseElement from
                        // seeing ordinary body tags and lets Status be read only inside the body;
                        // isInDevice is cleared again at </Device>.
                        if (tagName.equalsIgnoreCase("Body")) {
                            bInBody = true;
                        } else if (tagName.equalsIgnoreCase("Device")) {
                            isInDevice = true;
                        }

                        // Unlike the other tags, Error is matched case-sensitively; once set,
                        // bInError stays true for the rest of the message, so every later start
                        // tag is again offered to parseElement.
                        if (tagName.equals("Error")) {
                            // An Error has occurred.
                            bInError = true;
                        }

                        // For this response each tag maps onto one field of the response itself;
                        // repeated tags overwrite, so the last occurrence wins.
                        if (argResponse instanceof UpdateStatusResponse) {
                            UpdateStatusResponse updateStatusRS = (UpdateStatusResponse) argResponse;

                            if (tagName.equalsIgnoreCase("BedID")) {
                                xpp.next();
                                updateStatusRS.bedId = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Status") && bInBody) {
                                xpp.next();
                                updateStatusRS.status = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("AlarmText")) {
                                xpp.next();
                                updateStatusRS.alarmText = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("AlarmCount")) {
                                xpp.next();
                                updateStatusRS.alarmCount = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("AckID")) {
                                xpp.next();
                                updateStatusRS.ackId = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("CDASDisconnectedAlarm")) {
                                xpp.next();
                                updateStatusRS.cdasDisconnectedAlarm = ToastUtils.parseBool(xpp.getText());
                            }

                        } else if (argResponse instanceof HeartbeatMessage) {
                            // No handlers for MonitorStart_RS
                        } else if (argResponse instanceof DisconnectionRequest) {
                            // This request carries one device record (bedRecord) and a list of
                            // params. A Param start tag opens a fresh DeviceParam, and isInParam
                            // routes Code, Name, Value, Unit and Time into it until </Param>
                            // appends it to bedList.
                            DisconnectionRequest req = (DisconnectionRequest) argResponse;
                            if (tagName.equalsIgnoreCase("Param")) {
                                item = new DeviceParam();
                                isInParam = true;
                            } else if (tagName.equalsIgnoreCase("Code") && isInParam) {
                                xpp.next();
                                item.code = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Name") && isInParam) {
                                xpp.next();
                                item.name = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Value") && isInParam) {
                                xpp.next();
                                item.value = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Unit") && isInParam) {
                                xpp.next();
                                item.unit = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Time") && isInParam) {
                                xpp.next();
                                item.time = xpp.getText();
                            }else if (tagName.equalsIgnoreCase("BedID")) {
                                xpp.next();
                                req.bedName = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Name") && isInDevice && !isInParam) {
                                xpp.next();
                                req.bedRecord.setName(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("DriverID") && isInDevice && !isInParam) {
                                xpp.next();
                                req.bedRecord.setDriverId(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("HasDriverFault") && isInDevice && !isInParam) {
                                xpp.next();
                                String foo = xpp.getText();
                                req.bedRecord.setHasWarning(ToastUtils.parseBool(foo));
                            } else if (tagName.equalsIgnoreCase("Serial") && isInDevice && !isInParam) {
                                xpp.next();
                                req.bedRecord.setDeviceId(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("Number") && isInDevice && !isInParam) {
                                xpp.next();
                                req.bedRecord.setNumber(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("Type") && isInDevice && !isInParam) {
                                xpp.next();
                                req.bedRecord.setCategory(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("SubType") && isInDevice && !isInParam) {
                                xpp.next();
                                req.bedRecord.setStatusCode(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("Status") && isInDevice && !isInParam) {
                                xpp.next();
                                // The Status text is converted to a RunState by name and wrapped
                                // in an AlarmInfo before being stored on the record.
                                RunState state = RunState.fromName(xpp.getText());
                                req.bedRecord.setStatus(new AlarmInfo(state));
                            } else if (tagName.equalsIgnoreCase("Alarm") && isInDevice && !isInParam) {
                                xpp.next();
                                req.bedRecord.setAlarmTexts(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("PhysicalDeviceNumber")) {
                                xpp.next();
                                req.bedRecord.setPhysicalDeviceNumber(xpp.getText());
                            } else if (tagName.equalsIgnoreCase("CDASDisconnectedAlarm")) {
                                xpp.next();
                                String foo = xpp.getText();
                                req.bedRecord.setHasAlarm(ToastUtils.parseBool(foo));
                            } else if (tagName.equalsIgnoreCase("GlobalAudioOff")) {
                                xpp.next();
                                String foo = xpp.getText();
                                req.bedRecord.setMonitored(ToastUtils.parseBool(foo));
                            } else if (tagName.equalsIgnoreCase("IsSilenced")) {
                                xpp.next();
                                String foo = xpp.getText();
                                req.bedRecord.setFlagged(ToastUtils.parseBool(foo));
                            }
                        } else if (argResponse instanceof ReportBatch) {
                            // Each DeviceEvent element becomes one DeviceEvent object, filled by
                            // the child tags below and appended to items at </DeviceEvent>. BedID
                            // and PatientId text is stepped over without being stored.
                            if (tagName.equalsIgnoreCase("BedID")) {
                                xpp.next();
                                xpp.getText();
                            } else if (tagName.equalsIgnoreCase("DeviceName")) {
                                xpp.next();
                                String strText = xpp.getText();
                                // A DeviceName outside an open DeviceEvent only logs a warning;
                                // its text has already been consumed, so parsing stays in step.
                                if (objEvent != null)
                                    objEvent.deviceName = strText;
                                else {
                                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: objEvent is null! {%s/%s}", tagName, argResponse));
                                }
                            } else if (tagName.equalsIgnoreCase("Serial")) {
                                xpp.next();
                                String strText = xpp.getText();
                                if (objEvent != null)
                                    objEvent.serial = strText;
                                else {
                                    Logger2.warn("SCMParser", String.format("parseMessage: WARN: objEvent is null! {%s/%s}", tagName, argResponse));
                                }
                            } else if (tagName.equalsIgnoreCase("PatientId")) {
                                xpp.next();
                                xpp.getText();
                            } else if (tagName.equalsIgnoreCase("DeviceEvent")) {
                                // Replacing objEvent here sends every later field to the new
                                // event; the previous one was already appended if its end tag was
                                // seen.
                                objEvent = new DeviceEvent();
                            } else if (tagName.equalsIgnoreCase("Time")) {
                                xpp.next();
                                objEvent.time = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Type")) {
                                xpp.next();
                                objEvent.type = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Description")) {
                                xpp.next();
                                objEvent.description = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("EndEvent")) {
                                xpp.next();
                                objEvent.endEvent = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("DeviceType")) {
                                xpp.next();
                                objEvent.deviceType = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("DeviceSubType")) {
                                xpp.next();
                                objEvent.deviceSubType = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("WaveformId")) {
                                xpp.next();
                                objEvent.waveformId = xpp.getText();
                            }
                        } else if (argResponse instanceof BedRecordBatch) {
                            // Same fields as UpdateStatus_RQ, but per bed: each UpdateStatus
                            // element opens a BedInfo that is appended at </UpdateStatus>, and
                            // Status again needs bInBody.
                            if (tagName.equalsIgnoreCase("UpdateStatus")) {
                                objBedInfo = new BedInfo();
                            } else if (tagName.equalsIgnoreCase("BedID")) {
                                xpp.next();
                                objBedInfo.bedId = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Status") && bInBody) {
                                xpp.next();
                                objBedInfo.status = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("AlarmText")) {
                                xpp.next();
                                objBedInfo.alarmText = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("AlarmCount")) {
                                xpp.next();
                                objBedInfo.alarmCount = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("CDASDisconnectedAlarm")) {
                                xpp.next();
                                objBedInfo.cdasDisconnectedAlarm = ToastUtils.parseBool(xpp.getText());
                            }
                        } else if (argResponse instanceof AckMessage) {
                            // ShowLabel is the only tag recognised here; its text is stepped over
                            // and passed to parseBool.
                            if (tagName.equalsIgnoreCase("ShowLabel")) {
                                xpp.next();
                                String foo = xpp.getText();
                                ToastUtils.parseBool(foo);
                            }
                        } else if (argResponse instanceof ReconnectBatch) {
                            // SnapshotDetails opens a new snapshot. Every other tag, including
                            // header tags, goes through parseField, which ignores names it does
                            // not know and only warns for a known field tag seen before any
                            // snapshot is open.
                            if (tagName.equalsIgnoreCase("SnapshotDetails")) {
                                objSnapshot = new SnapshotDetails();
                            } else {
                                parseField(objSnapshot, argResponse, xpp, tagName);
                            }
                        } else if (argResponse instanceof SessionHolder) {
                            // SnapshotWaveform opens an ExtraItemSet, so parseField also accepts
                            // the Samples tag for this response.
                            if (tagName.equalsIgnoreCase("SnapshotWaveform")) {
                                objSession = new ExtraItemSet();
                            } else {
                                parseField(objSession, argResponse, xpp, tagName);
                            }
                        } else if (argResponse instanceof DeviceEventByUniteSnapshotResponse) {
                            // This response keeps the fields of a single event directly on itself
                            // rather than in a list, so repeated tags overwrite earlier values.
                            DeviceEventByUniteSnapshotResponse req = (DeviceEventByUniteSnapshotResponse) argResponse;
                            if (tagName.equalsIgnoreCase("BedID")) {
                                xpp.next();
                                req.bedId = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("DeviceName")) {
                                xpp.next();
                                req.deviceName = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Serial")) {
                                xpp.next();
                                req.serial = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("PatientId")) {
                                xpp.next();
                                req.patientId = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Time")) {
                                xpp.next();
                                req.time = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Type")) {
                                xpp.next();
                                req.type = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("Description")) {
                                xpp.next();
                                req.description = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("EndEvent")) {
                                xpp.next();
                                req.endEvent = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("DeviceType")) {
                                xpp.next();
                                req.deviceType = xpp.getText();
                            } else if (tagName.equalsIgnoreCase("WaveformId")) {
                                xpp.next();
                                req.waveformId = xpp.getText();
                            }
                        }
                        // Every start-tag path ends here or at the parseElement break; both go on
                        // to the loop's next().
                        break;
                    case XmlPullParser.END_TAG:

                        // </Body> is the only place the built response is returned; anything after
                        // it in the document is left unread in the parser.
                        if (tagName.equalsIgnoreCase("Body")) {
                            // This is the body parse complete return to caller
                            return argResponse;
                        } else if (tagName.equalsIgnoreCase("Device")) {
                            isInDevice = false;
                        }

                        // Closing a Param hands the current DeviceParam to bedList and ends param
                        // routing; the next <Param> creates a new object, so appended params are
                        // never refilled.
                        if (argResponse instanceof DisconnectionRequest && tagName.equalsIgnoreCase("Param")) {
                            ((DisconnectionRequest) argResponse).bedList.add(item);
                            isInParam = false;
                        }

                        // End tags close the per-item objects opened by the matching start tag.
                        // For a SessionHolder the current waveform is assigned on every end tag,
                        // so session ends up as the last opened ExtraItemSet, or null if none was
                        // opened.
                        if (argResponse instanceof ReportBatch) {
                            if (tagName.equalsIgnoreCase("DeviceEvent")) {
                                ((ReportBatch) argResponse).items.add(objEvent);
                            }
                        } else if (argResponse instanceof BedRecordBatch) {
                            if (tagName.equalsIgnoreCase("UpdateStatus")) {
                                ((BedRecordBatch) argResponse).items.add(objBedInfo);
                            }
                        } else if (argResponse instanceof ReconnectBatch) {
                            // The finished snapshot is appended at its own end tag, so fields
                            // parsed after </SnapshotDetails> and before the next opening tag
                            // still write into the already-listed object.
                            if (tagName.equalsIgnoreCase("SnapshotDetails")) {
                                ((ReconnectBatch)argResponse).items.add(objSnapshot);
                            }
                        } else if (argResponse instanceof SessionHolder) {
                            ((SessionHolder) argResponse).session = objSession;
                        }
                        break;
                }

                // Advance one event. When a handler has already called next() to read text, this
                // moves from the text to that element's end tag, so the switch never sees element
                // text as its own event.
                nEventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException xpe) {
            // Parse and IO errors are only printed; control falls through to return null, so
            // callers see the same result as for an incomplete message.
            xpe.printStackTrace();
        }

        // Reached when END_DOCUMENT comes before </Body>, or after a caught exception.
        return null;
    }


}
