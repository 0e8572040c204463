/*
 * Turns an incoming XML diary message into one command object, or null. parseCommand walks the
 * pull-parser events once. The Command element's text picks which holder class is created, and the
 * holder gets the source and destination. Each NoteInfo element is read into a fresh NoteEvent
 * through parseField and attached to the holder when NoteInfo closes. The holder is returned only
 * when the Body element closes; an unknown command, a missing closing Body or any exception gives
 * null.
 */
package com.dorsaza.app.digistatmobile.modules.diary

import app.archive.Logger2
import app.diary.events.NoteEvent
import xml.CommandResponse
import xml.ParsedMessage
import app.modules2.DataModule
import zaldelia.DragHolder
import zaldelia.HighlightHolder
import zaldelia.SelectionHolder
import zaldelia.TouchHolder
import zaldelia.ZoomHolder
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Parses the diary commands: note added, edited, deleted, relevance update and configuration change.
 */
class DRParser : DataModule() {

    companion object {

        /**
         * Parses a single field of a note info element into [retval].
         */
        fun parseField(retval: NoteEvent, parser: XmlPullParser, tagName: String) {
            // Tag names match case-insensitively, and each branch calls parser.next() to move onto
            // the element's text. That consumed event is why the caller's own next() lands on the
            // field's end tag.
            if (tagName.equals("ID", ignoreCase = true)) {
                parser.next();
                // An empty element makes next() return the end tag, whose text is null, so ID is
                // left unchanged. Non-numeric text throws NumberFormatException, which reaches
                // parseCommand's catch and makes the whole message null.
                if (parser.text != null && parser.text.length > 0) {
                    retval.id = parser.text.toInt();
                }
            } else if (tagName.equals("PatientID", ignoreCase = true)) {
                parser.next();
                // PatientID and Status have no empty check, so an empty element stores null.
                retval.patientId = parser.text;
            } else if (tagName.equals("Status", ignoreCase = true)) {
                parser.next();
                retval.status = parser.text;
            } else if (tagName.equals("Relevant", ignoreCase = true)) {
                parser.next();
                if (parser.text != null && parser.text.length > 0) {
                    // For example, "1" or "TRUE" gives true, while "yes" or "0" gives false.
                    retval.relevant = parser.text.equals("true", ignoreCase = true) || parser.text.equals("1", ignoreCase = true);
                }
            } else if (tagName.equals("ClinicalTS", ignoreCase = true)) {
                parser.next();
                if (parser.text != null && parser.text.length > 0) {
                    // Parsed as a Long; an empty element leaves clinicalTs unchanged.
                    retval.clinicalTs = parser.text.toLong();
                }
            }
        }
    }

    /**
     * Parses the command
     */
    override fun parseCommand(source: String?, destination: String?, parser: XmlPullParser): ParsedMessage? {
        // Stays null until a Command element names a known command.
        var result: CommandResponse? = null;
        // Fields that come before any NoteInfo element are written into this initial NoteEvent.
        var configTag: NoteEvent = NoteEvent();
        try {
            var eventType = parser.eventType
            // boolInBody is set only by a start tag spelled exactly "Body", and neither flag is
            // ever cleared.
            var boolInBody = false;
            var boolInError = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagName = parser.name;
                if (eventType == XmlPullParser.START_TAG) {
                    if (tagName == "Body") {
                        boolInBody = true;
                    }
                    if (tagName == "Error") {
                        boolInError = true;
                    }

                    // Tags already handled by the current command are skipped.
                    if (result == null
                        || (boolInBody && !boolInError)
                        || !result.parseElement(parser, tagName)
                    ) {
                        // Inside Body but outside Error, the condition is true before parseElement
                        // is called, so every start tag gets here.
                        if (tagName.equals("Command", ignoreCase = true)) {
                            parser.next();
                            val pText = parser.text;

                            // Each known command name creates a different holder; any other name
                            // logs a warning and ends parsing with null.
                            if (pText.equals("DiaryNoteAdded_RQ", ignoreCase = true)) {
                                result = HighlightHolder();
                            } else if (pText.equals("DiaryNoteEdited_RQ", ignoreCase = true)) {
                                result = TouchHolder();
                            } else if (pText.equals("DiaryNoteDeleted_RQ", ignoreCase = true)) {
                                result = SelectionHolder();

                            } else if (pText.equals("DiaryNoteRelevantUpdate_RQ", ignoreCase = true)) {
                                result = DragHolder();
                            } else if (pText.equals("DiaryConfigurationChange_RQ", ignoreCase = true)) {
                                result = ZoomHolder();
                            } else {
                                Logger2.warn(
                                    "DRParser",
                                    String.format("parseMessage: WARN! Command not handled: %s", pText)
                                );
                                return null; // If command is not handled, just abort.
                            }

                            // Always fill command name!
                            result.name = pText;
                            // Source and destination come from the caller, not from the XML.
                            result.source = source;
                            result.destination = destination;
                        }


                        // ZoomHolder results, and tags seen before any command, take the warning
                        // branch, so no note fields are read for them.
                        val isHandledMessage = result is HighlightHolder
                                || result is TouchHolder
                                || result is SelectionHolder
                                || result is DragHolder;
                        if (!isHandledMessage) {
                            // Entered this point means unhandled message.
                            Logger2.warn(
                                "DRParser",
                                String.format(
                                    "parseMessage: WARN! Command not handled: %s",
                                    result.toString()
                                )
                            );
                        } else {

                            if (tagName.equals("NoteInfo", ignoreCase = true)) {
                                // Each NoteInfo start begins a new NoteEvent, so fields from an
                                // earlier note do not carry over.
                                configTag = NoteEvent();
                            } else {
                                parseField(configTag, parser, tagName!!);
                            }
                        }
                    }
                }
                // Access the current tag value on END_TAG
                else if (eventType == XmlPullParser.END_TAG) {
                    if (tagName.equals("Body", ignoreCase = true)) {
                        // This is the only place a non-null result is returned, and it happens as
                        // soon as Body closes.
                        return result;
                    }
                    if (tagName.equals("NoteInfo", ignoreCase = true)) {
                        // With several NoteInfo elements, each one overwrites config, so the last
                        // one wins. A ZoomHolder gets no config.
                        when (result) {
                            is HighlightHolder -> {
                                result.config = configTag;
                            }
                            is TouchHolder -> {
                                result.config = configTag;
                            }
                            is SelectionHolder -> {
                                result.config = configTag;
                            }
                            is DragHolder -> {
                                result.config = configTag;
                            }
                        }
                    }
                }
                // Moving to the next event here is also what skips over the text event consumed by
                // parseField.
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            // Every caught exception is only printed, and execution falls through to the final
            // null return.
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null;
    }
}
