/*
 * Reads one INDICATION protocol message from a pull parser and builds a ParsedMessage from it. The
 * Command element picks the result type. For GetIndications_RS it is a ListContainer of NamedList
 * groups, one per patient, each holding FileEntry indications. For UpdateIndications_RQ it is a
 * ResultList of SelectionState items, each holding an action number and one indication. Start tags
 * create or fill the current working objects, and end tags attach them to their parents, so a
 * parent must be opened before its child values arrive. The result is returned at the closing Body
 * tag; reaching the document end, an unhandled command or any exception gives null.
 */
package com.dorsaza.app.digistatmobile.modules.indications

import app.archive.Logger2
import app.data.state.ListContainer
import app.data.state.NamedList
import app.data.state.ResultList
import app.data.state.SelectionState
import xml.CommandResponse
import xml.ParsedMessage
import app.modules2.DataModule
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import storage.FileEntry
import java.io.IOException

/**
 * Parse INDICATION protocol commands
 */
class INParser : DataModule() {

    /**
     * Returns a value only when a closing Body tag is reached. A Command naming neither handled
     * command abandons the message at once.
     */
    override fun parseCommand(source: String, target: String, parser: XmlPullParser): ParsedMessage? {

        // Working objects shared across loop steps. Each is replaced by a fresh instance at its
        // own opening tag and added to its parent at its closing tag, so values read before that
        // opening tag land on the initial instance.
        var list = NamedList()
        var indication = FileEntry()
        var update = SelectionState()
        var output: CommandResponse? = null

        try {

            var event = parser.eventType

            // bBody and bError stay true once their tags are seen. bIndication is true only
            // between Indication tags and decides where a PatientRef value goes.
            var bBody = false
            var bError = false
            var bIndication = false
            while (true) {

                // The document ended before any closing Body tag, so the message is treated as
                // incomplete.
                if (event == XmlPullParser.END_DOCUMENT) {
                    // End of the document
                    return null
                }

                val name = parser.name

                when (event) {

                    XmlPullParser.START_DOCUMENT -> {
                    } // Start of the document

                    XmlPullParser.START_TAG -> {

                        // Set the flag for processing the body
                        if (name == "Body") {
                            bBody = true
                        }

                        // Set the flag for processing the error
                        if (name == "Error") {
                            bError = true
                        }

                        // Before Body, or once an Error element has started, the response object
                        // gets first chance at the element. A true return skips every indication
                        // check below for that tag. Tags seen before Command are never offered,
                        // because output is still null then.
                        if (output != null && (!bBody || bError)) {

                            if (output.parseElement(parser, name)) {
                                // The element was processed by the handler, move on to the next event
                                event = parser.next()
                                continue
                            }

                        }

                        if (name.equals("Command", ignoreCase = true)) {
                            // Steps to the text event inside Command so its value can be read; the
                            // loop's next() later moves past it.
                            event = parser.next()
                            val command = parser.text
                            if (command.equals("GetIndications_RS", ignoreCase = true)) {
                                output = ListContainer()
                            } else if (command.equals("UpdateIndications_RQ", ignoreCase = true)) {
                                output = ResultList()
                                // The list is created here so the closing IndicationUpdate tag can
                                // add to it.
                                output.items = ArrayList()
                            } else {
                                Logger2.warn("INParser", String.format("parseMessage: WARN! Command not handled: %s", command))
                                return null
                            }
                            // These are set the same way for both response types after one of them
                            // is chosen.
                            output.name = command
                            output.source = source
                            output.destination = target
                        }

                        // The value tags below are shared by both commands and all write into the
                        // current indication.
                        if (output is ListContainer || output is ResultList) {

                            // Indication XML Tags
                            if (name.equals("Indication", ignoreCase = true)) {
                                indication = FileEntry()
                                bIndication = true
                            } else if (name.equals("IndicationUpdate", ignoreCase = true)) {
                                update = SelectionState()
                            }

                            // Inside an Indication the reference becomes indication.id. At the
                            // PatientIndications level it becomes the group title, so one tag name
                            // fills two different fields.
                            if (name.equals("PatientRef", ignoreCase = true)) {
                                // Each value tag advances one event and reads the text. For an
                                // empty element the next event is the END_TAG, whose text is null
                                // in XmlPullParser, which is why some fields fall back to "".
                                event = parser.next()

                                if (bIndication)
                                    indication.id = parser.text
                                else
                                    list.title = parser.text
                            } else if (name.equals("ID", ignoreCase = true)) {
                                event = parser.next()
                                indication.name = parser.text
                            } else if (name.equals("Level", ignoreCase = true)) {
                                event = parser.next()
                                try {
                                    // A non-numeric level such as "high" is logged and leaves the
                                    // previous status unchanged.
                                    indication.status = Integer.parseInt(parser.text)
                                } catch (e: Exception) {
                                    Logger2.error("INParser", "Cannot parse indication alarm level: " + parser.text)
                                }

                            } else if (name.equals("Code", ignoreCase = true)) {
                                event = parser.next()
                                val code = parser.text
                            } else if (name.equals("Title", ignoreCase = true)) {
                                event = parser.next()
                                indication.path = parser.text ?: ""
                            } else if (name.equals("Description", ignoreCase = true)) {
                                event = parser.next()
                                indication.extension = parser.text ?: ""
                            } else if (name.equals("Abstract", ignoreCase = true)) {
                                event = parser.next()
                                indication.module = parser.text ?: ""
                            } else if (name.equals("CallbackMobile", ignoreCase = true)) {
                                event = parser.next()
                                indication.checksum = parser.text ?: ""
                            } else if (name.equals("DateCreated", ignoreCase = true)) {
                                event = parser.next()
                                try {
                                    // The date is read as a whole number. Anything else is logged
                                    // and keeps the earlier timestamp.
                                    indication.timestamp = java.lang.Long.parseLong(parser.text)
                                } catch (e: Exception) {
                                    Logger2.error("INParser", "Cannot parse indication date: " + parser.text)
                                }

                            } else if (name.equals("Tampered", ignoreCase = true)) {
                                event = parser.next()
                                // "true" in any letter case or "1" gives true; any other text, or
                                // null, gives false.
                                indication.active = "true".equals(parser.text, ignoreCase = true) || "1".equals(parser.text, ignoreCase = true)
                            } else if (name.equals("AlertMsg", ignoreCase = true)) {
                                event = parser.next()
                                val alertMsg = parser.text
                            }

                        }

                        // Update indication XML Tags
                        if (output is ListContainer) {

                            // Each patient group starts a new NamedList, so indications are
                            // grouped by the most recent PatientIndications tag.
                            if (name.equals("PatientIndications", ignoreCase = true)) {
                                list = NamedList()
                            }

                        } else if (output is ResultList) {

                            // The Action text is parsed into update.position. On failure it is
                            // logged and the position stays as it was.
                            if (name.equals("Action", ignoreCase = true)) {

                                event = parser.next()
                                try {
                                    update.position = Integer.parseInt(parser.text)
                                } catch (e: Exception) {
                                    Logger2.error("INParser", "Cannot parse indication action: " + parser.text)
                                }

                            }

                        } else {
                            // Reached for every start tag while no Command has set output yet, so
                            // those tags only produce a warning.
                            Logger2.warn("INParser", String.format("parseMessage: WARN! Command not handled: %s", output.toString()))
                        }

                    }

                    XmlPullParser.END_TAG -> {

                        if (name.equals("Body", ignoreCase = true)) {
                            // Closing Body ends parsing and returns the built object. Nothing
                            // after Body is read.
                            return output
                        }

                        if (output is ListContainer) {

                            if (name.equals("PatientIndications", ignoreCase = true)) {
                                // A group is added only when it closes. Indications are appended
                                // to whichever group is current when each Indication closes.
                                output.items.add(list)
                            } else if (name.equals("Indication", ignoreCase = true)) {
                                list.entries.add(indication)
                                bIndication = false
                            }

                        } else if (output is ResultList) {

                            if (name.equals("IndicationUpdate", ignoreCase = true)) {
                                // items was set to an ArrayList when the command was read.
                                output.items!!.add(update)
                            } else if (name.equals("Indication", ignoreCase = true)) {
                                // The update keeps only the last Indication closed before its
                                // IndicationUpdate ends, because each update holds a single
                                // selection.
                                update.selection = indication
                                bIndication = false
                            }

                        }

                    }
                }

                // Each loop step ends by advancing. Value branches have already advanced once, so
                // this step moves past their text.
                event = parser.next()
            }

        } catch (e: XmlPullParserException) {
            // Every exception is printed and falls through to return null, discarding any partly
            // built output.
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null

    }

}
