/*
 * Reads one voice note message from an XML pull parser that the caller has already positioned, and
 * builds the matching ParsedMessage. The text of the <Command> element picks the result class, and
 * that class decides how later elements are handled: as fields of a NoteItem or VoiceMessage
 * entry, or as plain strings for subject lists. An entry is created on an opening tag, filled by
 * the child elements that follow it, and attached to the result on a closing tag. One local entry
 * is therefore shared between the START_TAG and END_TAG branches. The result is returned as soon
 * as </Body> closes.
 */
package com.dorsaza.app.digistatmobile.modules.voice;

import app.archive.Logger2;
import xml.ParsedMessage;
import app.model2.ListContainer;
import app.model2.ListGroup;
import app.model2.ListNode;
import app.model2.Marker;
import app.model2.ObjectHolder;
import app.model2.ObjectRecord;
import app.model2.Record;
import app.model2.Stub;
import app.modules2.DataModule;
import util.ToastUtils;
import app.voice.model.NoteItem;
import app.voice.model.VoiceMessage;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps no fields of its own, so everything parseCommand builds lives in locals and each call
 * starts from a fresh state.
 */
public class VNParser extends DataModule {
    /** Parses voice note module messages */
    @Override
    public final ParsedMessage parseCommand(String sourceModule, String destinationModule, XmlPullParser xpp) {
        // The entry being filled. Child tags such as vm_ID write into it, so they must follow the
        // opening VoiceMessage, Body or UnlistenedMessage tag that creates it.
        NoteItem currentEntry = null;
        // Stays null until a recognised <Command> is read. While it is null, neither parseElement
        // nor any of the type branches below act.
        ParsedMessage data = null;
        try {
            int event = xpp.getEventType();
            // Starts from the parser's current event instead of rewinding. It advances one event
            // per turn until the document ends or </Body> returns.
            for (; event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                // Null for text events. The switch uses it only for START_TAG and END_TAG, where
                // it holds the element name.
                String name = xpp.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:

                        // Once the result object exists, it gets first chance at each element.
                        // When parseElement reports true, the command and field matching below is
                        // skipped for that element.
                        if (data != null && data.parseElement(xpp, name)) {
                            // Response-specific data Handled
                            break;
                        }

                        if (name.equalsIgnoreCase("Command")) {
                            // Moves onto the text inside <Command> so getText returns the command
                            // name. The loop's own next() then lands on </Command>.
                            xpp.next();
                            String commandString = xpp.getText();

                            // Command names are compared case-insensitively and each one picks a
                            // single result class. For example, "GetMessages_RS" gives a ListNode
                            // whose items the closing-tag branch fills later.
                            if (commandString.equalsIgnoreCase("AddMessage_RS")) {
                                Record codeResult = new Record();
                                data = codeResult;
                                codeResult.name = commandString;
                                codeResult.source = sourceModule;
                                codeResult.destination = destinationModule;
                            }

                            else if (commandString.equalsIgnoreCase("DeleteMessage_RS")) {
                                Marker codeMarker = new Marker();
                                data = codeMarker;
                                codeMarker.name = commandString;
                                codeMarker.source = sourceModule;
                                codeMarker.destination = destinationModule;
                            }

                            else if (commandString.equalsIgnoreCase("GetMessages_RS")) {
                                ListNode codeListNode = new ListNode();
                                data = codeListNode;
                                // The list is created here because the END_TAG branch adds to it
                                // without checking for null.
                                codeListNode.items = new ArrayList();
                                codeListNode.name = commandString;
                                codeListNode.source = sourceModule;
                                codeListNode.destination = destinationModule;
                            }

                            else if (commandString.equalsIgnoreCase("SetPlaybackState_RS")) {
                                Stub codeStub = new Stub();
                                data = codeStub;
                                codeStub.name = commandString;
                                codeStub.source = sourceModule;
                                codeStub.destination = destinationModule;
                            }

                            else if (commandString.equalsIgnoreCase("VoiceMessageAdded_RQ")) {
                                ObjectRecord codeObjRecRqst = new ObjectRecord();
                                data = codeObjRecRqst;
                                // The single message is attached later, by the END_TAG branch.
                                codeObjRecRqst.data = null;
                                codeObjRecRqst.name = commandString;
                                codeObjRecRqst.source = sourceModule;
                                codeObjRecRqst.destination = destinationModule;
                            }

                            else if (commandString.equalsIgnoreCase("VoiceMessageDeleted_RQ")) {
                                ObjectHolder codeObjectRQ = new ObjectHolder();
                                data = codeObjectRQ;
                                codeObjectRQ.data = null;
                                codeObjectRQ.name = commandString;
                                codeObjectRQ.source = sourceModule;
                                codeObjectRQ.destination = destinationModule;
                            }

                            else if (commandString.equalsIgnoreCase("GetUnlistenedMessages_RS")) {
                                ListContainer codeListContainer = new ListContainer();
                                data = codeListContainer;
                                codeListContainer.items = new ArrayList();
                                codeListContainer.name = commandString;
                                codeListContainer.source = sourceModule;
                                codeListContainer.destination = destinationModule;
                            }

                            else if (commandString.equalsIgnoreCase("GetSubjects_RS")) {
                                ListGroup codeListGroup = new ListGroup();
                                data = codeListGroup;
                                codeListGroup.items = new ArrayList();
                                codeListGroup.name = commandString;
                                codeListGroup.source = sourceModule;
                                codeListGroup.destination = destinationModule;
                            } else {
                                // An unknown command leaves data as it was. When it is the first
                                // command, no branch below matches and </Body> returns null.
                                Logger2.warn("VNParser", "parseMessage: WARN: Command not handled: " + commandString);
                            }
                        }


                        // ListNode and ObjectRecord share the VoiceMessage layout. Each
                        // VoiceMessage element starts a new entry that the elements below fill.
                        if (data instanceof ListNode || data instanceof ObjectRecord) {
                            // <VoiceMessage> record found...
                            if (name.equalsIgnoreCase("VoiceMessage")) {
                                // Each opening tag starts a fresh object. For a ListNode, the
                                // previous object was already added to the list at its closing
                                // tag.
                                currentEntry = new VoiceMessage();
                            } else if (name.equalsIgnoreCase("vm_ID")) {
                                xpp.next();
                                // Every field follows the same pattern: next() steps onto the
                                // element's text, then the loop's next() reaches its closing tag.
                                currentEntry.id = xpp.getText();
                            } else if (name.equalsIgnoreCase("PatientID")) {
                                xpp.next();
                                currentEntry.patientId = xpp.getText();
                            } else if (name.equalsIgnoreCase("IsPrivate")) {
                                // currentEntry is declared as NoteItem, so VoiceMessage-only
                                // fields need a cast. Only VoiceMessage instances are created in this
                                // branch.
                                xpp.next();
                                ((VoiceMessage) currentEntry).isPrivate = ToastUtils.toBoolean(xpp.getText());
                            } else if (name.equalsIgnoreCase("Subject")) {
                                xpp.next();
                                ((VoiceMessage) currentEntry).subject = xpp.getText();
                            } else if (name.equalsIgnoreCase("Duration")) {
                                // Integer.parseInt throws NumberFormatException on text that is
                                // not a whole number. Only XmlPullParserException and IOException
                                // are caught below, so the exception reaches the caller. The
                                // cursor positions and the creation time behave the same way.
                                xpp.next();
                                ((VoiceMessage) currentEntry).duration = Integer.parseInt(xpp.getText());
                            } else if (name.equalsIgnoreCase("MaxCursorPosition")) {
                                xpp.next();
                                ((VoiceMessage) currentEntry).maxCursorPosition = Integer.parseInt(xpp.getText());
                            } else if (name.equalsIgnoreCase("LastCursorPosition")) {
                                xpp.next();
                                ((VoiceMessage) currentEntry).lastCursorPosition = Integer.parseInt(xpp.getText());
                            } else if (name.equalsIgnoreCase("Listened")) {
                                xpp.next();
                                ((VoiceMessage) currentEntry).listened = ToastUtils.toBoolean(xpp.getText());
                            } else if (name.equalsIgnoreCase("AuthorID")) {
                                xpp.next();
                                ((VoiceMessage) currentEntry).authorId = xpp.getText();
                            } else if (name.equalsIgnoreCase("AuthorName")) {
                                xpp.next();
                                ((VoiceMessage) currentEntry).authorName = xpp.getText();
                            } else if (name.equalsIgnoreCase("DateTimeCreatedUTC")) {
                                // Parsed as a long, so values above 2147483647, which would
                                // overflow an int, are kept.
                                xpp.next();
                                ((VoiceMessage) currentEntry).dateTimeCreated = Long.parseLong(xpp.getText());
                            } else if (name.equalsIgnoreCase("FileName")) {
                                xpp.next();
                                ((VoiceMessage) currentEntry).fileName = xpp.getText();
                            }

                        } else if (data instanceof ObjectHolder) {
                            // The deleted message is described directly in <Body>
                            if (name.equalsIgnoreCase("Body")) {
                                // A deleted message carries only id and patient id, so a plain
                                // NoteItem is built when Body opens.
                                currentEntry = new NoteItem();
                            } else if (name.equalsIgnoreCase("vm_ID")) {
                                // Written into the NoteItem created by the opening <Body>.
                                xpp.next();
                                currentEntry.id = xpp.getText();
                            } else if (name.equalsIgnoreCase("PatientID")) {
                                xpp.next();
                                currentEntry.patientId = xpp.getText();
                            }
                        } else if (data instanceof ListContainer) {
                            // Unlistened messages are VoiceMessage instances, but only id and patient
                            // id are read for them.
                            if (name.equalsIgnoreCase("UnlistenedMessage")) {
                                currentEntry = new VoiceMessage();
                            } else if (name.equalsIgnoreCase("vm_ID")) {
                                xpp.next();
                                currentEntry.id = xpp.getText();
                            } else if (name.equalsIgnoreCase("PatientID")) {
                                xpp.next();
                                currentEntry.patientId = xpp.getText();
                            }
                        } else if (data instanceof ListGroup) {
                            // Subjects are plain strings added straight to the list, with no entry
                            // object. In ListNode messages the same tag name fills
                            // VoiceMessage.subject instead.
                            if (name.equalsIgnoreCase("Subject")) {
                                // Each Subject is appended in document order. For example,
                                // <Subject>A</Subject><Subject>B</Subject> gives items [A, B].
                                xpp.next();
                                ((ListGroup) data).items.add(xpp.getText());
                            }
                        }
                        // Ends START_TAG handling. Closing tags are handled separately, so entries
                        // are attached only once they are complete.
                        break;

                    case XmlPullParser.END_TAG:
                        // </Body> is checked before any type branch. The result is returned as it
                        // stands, the closing tag never reaches the attach logic below, and any
                        // later events stay unread.
                        if (name.equalsIgnoreCase("Body")) {
                            return data;
                        }
                        // ObjectRecord and ObjectHolder take the current entry on every closing
                        // tag, not on one particular tag. For a deleted message, <Body> creates
                        // the NoteItem, </vm_ID> stores it and </PatientID> stores the same object
                        // again. The entry is therefore attached before </Body> returns above.
                        if (data instanceof ListNode) {
                            // Only </VoiceMessage> adds an entry, so three VoiceMessage elements
                            // give three items in document order. The closing tags of their fields
                            // add nothing.
                            if (name.equalsIgnoreCase("VoiceMessage")) {
                                ((ListNode) data).items.add((VoiceMessage) currentEntry);
                            }
                        } else if (data instanceof ObjectRecord) {
                            ((ObjectRecord) data).data = (VoiceMessage) currentEntry;
                        } else if (data instanceof ObjectHolder) {
                            ((ObjectHolder) data).data = currentEntry;
                        } else if (data instanceof ListContainer) {
                            // Unlistened entries are added at their own closing tag, the same way
                            // VoiceMessage entries are added to a ListNode.
                            if (name.equalsIgnoreCase("UnlistenedMessage")) {
                                ((ListContainer) data).items.add(currentEntry);
                            }
                        }
                        break;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A malformed document or a read failure is printed and parsing stops, after which the
            // method returns null.
            e.printStackTrace();
        }
        // Reached when the document ends without </Body> or after a caught exception.
        return null;
    }

}
