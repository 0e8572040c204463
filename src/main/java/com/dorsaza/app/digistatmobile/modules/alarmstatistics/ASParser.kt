/*
 * Turns an XML response read through a pull parser into one of two result objects, picked by the
 * text of its Command element: a PatientRefBuffer of per-patient device event statistics, or a
 * PatientRefList of per-patient device events with daily stats and alarms. parseCommand walks the
 * events once. A start tag either makes a fresh holder object or fills a field of the current one,
 * and the matching end tag attaches the finished holder to its parent. Flags record which nested
 * element the walk is inside, and the result is returned only at the Body end tag. A thrown
 * exception ends the walk with null, while parseIntOrZero turns empty or non-numeric counters into
 * 0.
 */
package com.dorsaza.app.digistatmobile.modules.alarmstatistics

import alarmstats.Alarm
import alarmstats.DailyEventStats
import alarmstats.DeviceEvent
import alarmstats.DeviceEventStat
import alarmstats.PelleTix
import app.archive.Logger2
import xml.CommandResponse
import xml.ParsedMessage
import app.modules2.DataModule
import pelletix.PatientRefBuffer
import pelletix.PatientRefList
import org.xmlpull.v1.XmlPullParser

/**
 * Data module whose shown work is parseCommand; the companion helper also serves the numeric
 * fields of the event list.
 */
class ASParser : DataModule() {

    /**
     * Returns the built response only when the Body end tag is reached after a handled Command. It
     * returns null for an unhandled command, for any exception, or when the document ends without
     * a Body end tag. requestId becomes the response source and sessionId its destination.
     */
    override fun parseCommand(requestId: String, sessionId: String, p: XmlPullParser): ParsedMessage? {
        val MODTAG = "ASParser"

        var response: CommandResponse? = null
        // Holds the value of the latest StartDateTime element and is copied into each PelleTix
        // when its start tag is seen. It stays -1 until then. For example, StartDateTime 1000
        // followed by two PatientDeviceEventStatistics gives both of them 1000, while a
        // StartDateTime that comes later affects only statistics started after it.
        var commonStartDateTime: Long = -1

        try {
            var eventType = p.eventType
            var inBody = false
            var inError = false

            // PatientDeviceEventStatistics
            var ps = PelleTix()
            var deviceEventStat = DeviceEventStat()

            // PatientDeviceEvent
            var deviceEvent = DeviceEvent()
            // Each holder is replaced by a new instance at its start tag, so an object already
            // added to its parent list at the end tag is not changed by later elements.
            var deviceEventStats = DailyEventStats()
            var alarm = Alarm()
            // Shared by both response kinds: it marks being inside DeviceEventStat for the buffer
            // or inside DeviceEvent for the list, and it decides which leaf tags are read or
            // stored.
            var inDeviceEventStat = false
            var inAlarm = false

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // name is null for text events, but tag is only used under START_TAG and END_TAG.
                val tag = p.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (tag) {
                            "Body" -> inBody = true
                            "Error" -> inError = true
                        }

                        // Before Command, response is null and nothing is offered here. After it,
                        // tags outside Body and every tag once Error has been seen go to
                        // parseElement first. Neither flag is ever reset.
                        if (response != null && (!inBody || inError)) {
                            if (response.parseElement(p, tag)) {
                                // The loop carries on from whatever event parseElement left the
                                // parser on, skipping the usual p.next(). A true return must
                                // therefore come with the parser moved forward, or the same tag is
                                // offered again.
                                eventType = p.eventType
                                continue
                            }
                        }
                        when {
                            tag.equals("Command", ignoreCase = true) -> {
                                // Steps onto the Command text. The loop's own p.next() later moves
                                // past the end tag. An empty Command gives null text, which
                                // matches neither name and ends in the warning and a null result.
                                p.next()
                                val command = p.text
                                response = if (command.equals("GetPatientsDevicesEventsStats_RS", ignoreCase = true)) {
                                        PatientRefBuffer()
                                    } else if (command.equals("GetPatientsDevicesEvents_RS", ignoreCase = true)) {
                                        PatientRefList()
                                    } else {
                                        Logger2.warn(MODTAG, String.format("parseMessage: WARN! Command not handled: %s", command))
                                        return null
                                    }
                                // Set only after a match, since the unhandled case has already
                                // returned.
                                response.name = command
                                response.source = requestId
                                response.destination = sessionId
                            }
                            response is PatientRefBuffer -> {
                                when {
                                    tag.equals("PatientDeviceEventStatistics", ignoreCase = true) -> {
                                        // A new object per statistics element, with the start time
                                        // taken from the latest StartDateTime.
                                        ps = PelleTix()
                                        ps.startDateTime = commonStartDateTime
                                    }
                                    tag.equals("PatientRef", ignoreCase = true) -> {
                                        p.next()
                                        // inside a DeviceEventStat the reference is only checked, not stored
                                        if (inDeviceEventStat)
                                            // If this PatientRef is empty, the !! throws, and the
                                            // outer catch turns that into a null result.
                                            p.text!!
                                        else
                                            ps.patientRef = p.text
                                    }
                                    tag.equals("IDBed", ignoreCase = true) -> {
                                        // IDBed and NodeName values are read and dropped; p.next()
                                        // only moves the parser past them.
                                        p.next()
                                        p.text
                                    }
                                    tag.equals("NodeName", ignoreCase = true) -> {
                                        p.next()
                                        p.text
                                    }
                                    tag.equals("DeviceEventStat", ignoreCase = true) -> {
                                        deviceEventStat = DeviceEventStat()
                                        inDeviceEventStat = true
                                    }
                                    tag.equals("HighPriorityCount", ignoreCase = true) -> {
                                        p.next()
                                        // Unlike the list branch, these counts use plain toInt.
                                        // Empty or non-numeric text such as "" or "3a" throws, and
                                        // the whole parse then returns null.
                                        deviceEventStat.highPriorityCount = p.text.toInt()
                                    }
                                    tag.equals("MediumPriorityCount", ignoreCase = true) -> {
                                        p.next()
                                        deviceEventStat.mediumPriorityCount = p.text.toInt()
                                    }
                                    tag.equals("LowPriorityCount", ignoreCase = true) -> {
                                        p.next()
                                        deviceEventStat.lowPriorityCount = p.text.toInt()
                                    }
                                    tag.equals("DateTimeUtc", ignoreCase = true) -> {
                                        p.next()
                                        deviceEventStat.dateTimeUtc = p.text.toLong()
                                    }
                                    tag.equals("StartDateTime", ignoreCase = true) -> {
                                        p.next()
                                        // Stored rather than applied, so it only reaches PelleTix
                                        // objects whose start tag comes after it.
                                        commonStartDateTime = p.text.toLong()
                                    }
                                    tag.equals("EndDateTime", ignoreCase = true) -> {
                                        p.next()
                                        // The value is parsed only as a check. A non-numeric
                                        // EndDateTime aborts the parse, and a numeric one is
                                        // discarded.
                                        p.text.toLong()
                                    }
                                }
                            }
                            response is PatientRefList -> {
                                when {
                                    tag.equals("PatientDeviceEvent", ignoreCase = true) -> {
                                        deviceEvent = DeviceEvent()
                                    }
                                    // Not gated by inDeviceEventStat, so a PatientRef anywhere in
                                    // the list overwrites the current event's reference.
                                    tag.equals("PatientRef", ignoreCase = true) -> {
                                        // Patient REF
                                        p.next()
                                        deviceEvent.patientRef = p.text
                                    }
                                    tag.equals("StartDate", ignoreCase = true) -> {
                                        p.next()
                                        // Missing, empty or non-numeric text leaves -1. For
                                        // example, "abc" prints the NumberFormatException and
                                        // stores -1 without stopping the parse.
                                        var it = p.text
                                        var startDate: Long = -1L
                                        try {
                                            if (p.text != null && p.text?.length != 0)
                                                startDate = it.toLong()
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }
                                        deviceEvent.startDate = startDate
                                    }
                                    // Same rule as StartDate: -1 unless the text parses as a Long.
                                    tag.equals("EndDate", ignoreCase = true) -> {
                                        p.next()
                                        var it = p.text
                                        var endDate: Long = -1L
                                        try {
                                            if (p.text != null && p.text?.length != 0)
                                                endDate = it.toLong()
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }
                                        deviceEvent.endDate = endDate
                                    }
                                    tag.equals("DeviceEvent", ignoreCase = true) -> {
                                        deviceEventStats = DailyEventStats()
                                        // Reuses the same flag as the buffer branch, since only
                                        // one branch runs per response.
                                        inDeviceEventStat = true
                                    }
                                    tag.equals("DeviceID", ignoreCase = true) -> {
                                        // Outside a DeviceEvent this tag is ignored, and its text
                                        // is passed over as an ordinary text event.
                                        if (inDeviceEventStat) {
                                            p.next()
                                            // DeviceID is parsed only to step past it; the result
                                            // is discarded.
                                            parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("DeviceName", ignoreCase = true) -> {
                                        if (inDeviceEventStat) {
                                            p.next()
                                            // An empty element yields null text, stored as "".
                                            deviceEventStats.deviceName = p.text ?: ""
                                        }
                                    }
                                    tag.equals("DeviceSerial", ignoreCase = true) -> {
                                        if (inDeviceEventStat) {
                                            p.next()
                                            // DeviceSerial is read and dropped.
                                            p.text
                                        }
                                    }
                                    tag.equals("DeviceType", ignoreCase = true) -> {
                                        if (inDeviceEventStat) {
                                            p.next()
                                            deviceEventStats.deviceType = p.text ?: ""
                                        }
                                    }
                                    tag.equals("DeviceSubType", ignoreCase = true) -> {
                                        if (inDeviceEventStat) {
                                            p.next()
                                            deviceEventStats.deviceSubType = p.text ?: ""
                                        }
                                    }
                                    tag.equals("TotalLowCounter", ignoreCase = true) -> {
                                        if (inDeviceEventStat) {
                                            p.next()
                                            // Counters in this branch never abort the parse: "" or
                                            // "x" store 0, and "12" stores 12.
                                            deviceEventStats.totalLowCounter = parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("TotalMedCounter", ignoreCase = true) -> {
                                        if (inDeviceEventStat) {
                                            p.next()
                                            deviceEventStats.totalMedCounter = parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("TotalHighCounter", ignoreCase = true) -> {
                                        if (inDeviceEventStat) {
                                            p.next()
                                            deviceEventStats.totalHighCounter = parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("TotalLowSeconds", ignoreCase = true) -> {
                                        if (inDeviceEventStat) {
                                            p.next()
                                            deviceEventStats.totalLowSeconds = parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("TotalMedSeconds", ignoreCase = true) -> {
                                        if (inDeviceEventStat) {
                                            p.next()
                                            deviceEventStats.totalMedSeconds = parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("TotalHighSeconds", ignoreCase = true) -> {
                                        if (inDeviceEventStat) {
                                            p.next()
                                            deviceEventStats.totalHighSeconds = parseIntOrZero(p.text)
                                        }
                                    }
                                    // Alarm fields are read only between this start tag and the
                                    // matching Alarm end tag.
                                    tag.equals("Alarm", ignoreCase = true) -> {
                                        alarm = Alarm()
                                        inAlarm = true
                                    }
                                    tag.equals("Description", ignoreCase = true) -> {
                                        // Description is taken only inside an Alarm; elsewhere it
                                        // is skipped.
                                        if (inAlarm) {
                                            p.next()
                                            alarm.description = p.text ?: ""
                                        }
                                    }
                                    tag.equals("LowCounter", ignoreCase = true) -> {
                                        if (inAlarm) {
                                            p.next()
                                            alarm.lowCounter = parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("MedCounter", ignoreCase = true) -> {
                                        if (inAlarm) {
                                            p.next()
                                            alarm.medCounter = parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("HighCounter", ignoreCase = true) -> {
                                        if (inAlarm) {
                                            p.next()
                                            alarm.highCounter = parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("LowSeconds", ignoreCase = true) -> {
                                        if (inAlarm) {
                                            p.next()
                                            alarm.lowSeconds = parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("MedSeconds", ignoreCase = true) -> {
                                        if (inAlarm) {
                                            p.next()
                                            alarm.medSeconds = parseIntOrZero(p.text)
                                        }
                                    }
                                    tag.equals("HighSeconds", ignoreCase = true) -> {
                                        if (inAlarm) {
                                            p.next()
                                            alarm.highSeconds = parseIntOrZero(p.text)
                                        }
                                    }
                                }
                            }
                            else -> {
                                Logger2.warn(MODTAG, String.format("parseMessage: WARN! Command not handled: %s", response!!.toString()))
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when {
                            // This is the only successful exit. Any events after the Body end tag
                            // are never read.
                            tag.equals("Body", ignoreCase = true) -> return response
                            response is PatientRefBuffer -> when {
                                // The finished statistics object joins the buffer only at its end
                                // tag, so one without an end tag is lost.
                                tag.equals("PatientDeviceEventStatistics", ignoreCase = true) -> {
                                    (response as PatientRefBuffer).items.add(ps)
                                }
                                tag.equals("DeviceEventStat", ignoreCase = true) -> {
                                    // Clearing the flag lets a later PatientRef be stored on the
                                    // statistics object again.
                                    ps.deviceEventStats.add(deviceEventStat)
                                    inDeviceEventStat = false
                                }
                            }
                            response is PatientRefList -> when {
                                tag.equals("PatientDeviceEvent", ignoreCase = true) -> {
                                    (response as PatientRefList).items.add(deviceEvent)
                                }
                                tag.equals("DeviceEvent", ignoreCase = true) -> {
                                    // The day's stats join the event opened by the most recent
                                    // PatientDeviceEvent start tag.
                                    deviceEvent.dailyEventStats.add(deviceEventStats)
                                    inDeviceEventStat = false
                                }
                                tag.equals("Alarm", ignoreCase = true) -> {
                                    // The alarm is added to the stats object of the most recently
                                    // started DeviceEvent.
                                    deviceEventStats.alarms.add(alarm)
                                    inAlarm = false
                                }
                            }
                        }
                    }
                }
                // Advances once per pass, which also steps from a leaf value to its end tag after
                // the p.next() calls above.
                eventType = p.next()
            }
        } catch (ex: Exception) {
            // Any exception, such as a failed toInt or !!, is printed and falls through to the
            // null return below.
            ex.printStackTrace()
        }

        // Reached after an exception, or when END_DOCUMENT comes without a Body end tag.
        return null
    }

    companion object {

        /**
         * Returns 0 for null or "" without throwing and 42 for "42". Text that toInt rejects, such
         * as "4.2" or " 7", prints the NumberFormatException and also yields 0.
         */
        @JvmStatic
        fun parseIntOrZero(value_in: String?) : Int {
            try {
                if (value_in != null && value_in.length != 0)
                    return value_in.toInt()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return 0
        }
    }
}
