/*
 * Reads one XML command message from an XmlPullParser into a typed response or request object.
 * parseCommand walks the parser's events. At a Command start tag it reads the command name and
 * creates the matching object, and it hands every later start tag either to that object's own
 * parseElement or to a type-specific handler in the companion. The handlers read an element's
 * value by moving the parser once onto its text. They build lists by appending a blank item at a
 * container tag and filling the newest item from the tags that follow. Section state lives in
 * local flags of parseCommand, and the filled object is returned at the Body end tag.
 */
package com.dorsaza.app.digistatmobile.modules.identity

import core.PatientData

import xml.CommandResponse
import xml.ParsedMessage

import app.messages2.AcquisitionRq
import app.messages2.AttachByIdRs
import app.messages2.AttachRs
import app.messages2.CallHandle
import app.messages2.DeletePatientPictureRs
import app.messages2.DetachByIdRs
import app.messages2.DetachByLabelRs
import app.messages2.DeviceAssignedInfoUpdateRq
import app.messages2.DeviceAttachedRq
import app.messages2.DeviceDetachedRq
import app.messages2.DeviceDriverEditedRq
import app.messages2.DeviceUnassignedInfoUpdateRq
import app.messages2.DeviceUnassignedRq
import app.messages2.GetAssignedDevicesByDomainRs
import app.messages2.GetAssignedDevicesByIdRs
import app.messages2.GetAssignedDevicesRs
import app.messages2.GetDeviceRs
import app.messages2.GetDeviceSnapshotRs
import app.messages2.GetLastCommunicationDataRs
import app.messages2.GetLocationsRs
import app.messages2.GetPatientByCodeRs
import app.messages2.GetUnassignedDevicesRs
import app.messages2.ResolveDeviceBarcodeRs
import app.messages2.ResolveResourceCodeRs
import app.messages2.SavePatientPictureRs
import app.messages2.SearchRs
import app.messages2.ValidateAssociation
import app.messages2.MonitorStartRs
import app.messages2.MonitorStopRs
import app.messages2.LinkResourceRs

import app.ui.dispatch.BedCounter
import app.ui.dispatch.BedInfo
import app.ui.dispatch.DeviceInfo
import app.ui.dispatch.Location
import app.ui.dispatch.Bed

import app.media.DriverInfo
import app.archive.Logger2
import app.modules2.DataModule

import util.ToastUtils

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * A DataModule whose parseCommand turns an incoming message into a CommandResponse; the static
 * handlers in the companion hold the reading rules for each command.
 */
class IDParser : DataModule() {

    /**
     * Each handler is called with the parser on a START_TAG and with that tag's name, and leaves
     * the object alone for names it does not check. A matching branch calls parser.next() once, so
     * parser.text is the element's text; parseCommand's own next() then moves on past it. Names
     * are compared case-insensitively throughout.
     */
    companion object {
        /**
         * Fills the request's single device from each tag; parseDeviceInfo decides which names are
         * read.
         */
        @JvmStatic
        fun parseUnassignedDevice(parser: XmlPullParser, name: String, context: DeviceUnassignedRq) {
            parseDeviceInfo(parser, name, context.getDevice())
        }

        /**
         * Builds a list of BedCounter entries in context.dispatcher: an Assignment tag appends a
         * new one, and every other tag fills the newest one. Tags before the first Assignment find
         * the list empty and are ignored.
         */
        @JvmStatic
        fun parseAssignedDevicesByDomain(parser: XmlPullParser, name: String, context: GetAssignedDevicesByDomainRs) {
            // Returns right after appending, so the new entry is not offered the Assignment tag
            // itself.
            if (name.equals("Assignment", ignoreCase = true)) {
                context.dispatcher.add(BedCounter())
                return
            }
            val list = context.dispatcher
            val lastAssignment = if (list.size == 0) null else list[list.size - 1]
            if (lastAssignment != null) {
                // Every tag is offered to parsePatientData first; DevicesCount matches none of its
                // names, so only one reader advances the parser for a given tag.
                parsePatientData(parser, name, lastAssignment.stats)
                if (name.equals("DevicesCount", ignoreCase = true)) {
                    parser.next()
                    // A non-numeric DevicesCount throws NumberFormatException, which neither catch
                    // block of parseCommand handles, so it propagates out of parseCommand.
                    lastAssignment.count = parser.text.toInt()
                }
            }
        }

        /**
         * Fills the request's single device from each tag, like the other single-device requests.
         */
        @JvmStatic
        fun parseUnassignedInfoUpdate(parser: XmlPullParser, name: String, context: DeviceUnassignedInfoUpdateRq) {
            parseDeviceInfo(parser, name, context.getDevice())
        }

        /**
         * Routes a tag either to the response's device or, when isParam is true, to the newest
         * entry of context.params. parseCommand sets isParam and creates the entries before
         * calling here.
         */
        @JvmStatic
        fun parseCommunicationData(parser: XmlPullParser, name: String, context: GetLastCommunicationDataRs, isParam: Boolean) {
            try {
                if (!isParam) {
                    parseDeviceInfo(parser, name, context.getDevice())
                    return
                }
                val params = context.params
                // With no param created yet the tag is dropped.
                val lastParam = if (params.size == 0) null else params[params.size - 1]
                if (lastParam == null) return
                parseParam(parser, name, lastParam)
            } catch (e: XmlPullParserException) {
                // The two parse exceptions are rethrown unchanged, so the catch blocks of
                // parseCommand still see their own types and end parsing with a null result.
                throw e
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                // Wraps any other failure in RuntimeException, for example a NumberFormatException
                // from a device field. The XmlPullParserException and IOException handlers of
                // parseCommand do not catch it.
                throw RuntimeException(e)
            }
        }

        @JvmStatic
        fun parseAssignedInfoUpdate(parser: XmlPullParser, name: String, context: DeviceAssignedInfoUpdateRq) {
            parseDeviceInfo(parser, name, context.getDevice())
        }

        /**
         * Reads the IsValid flag and collects Description texts.
         */
        @JvmStatic
        fun parseValidateAssociation(parser: XmlPullParser, name: String, context: ValidateAssociation) {
            if (name.equals("IsValid", ignoreCase = true)) {
                parser.next()
                context.setValid(ToastUtils.toBoolean(parser.text))
                return
            }
            // Each Description adds its text to what earlier Description tags left in
            // context.descriptions, so repeated tags accumulate rather than replace.
            if (name.equals("Description", ignoreCase = true)) {
                parser.next()
                val text = parser.text
                context.descriptions = context.descriptions + text
            }
        }

        /**
         * Copies patient fields from the one tag whose name matches, one name per field. Unmatched
         * names leave the object untouched, so callers offer it every tag. The assignment,
         * patient-by-code and CallHandle readers each pass their own PatientData here.
         */
        @JvmStatic
        fun parsePatientData(parser: XmlPullParser, name: String, context: PatientData) {
            // Logged for every tag offered, matched or not.
            Logger2.verbose("IDParser", "parsePatientData: tagName=$name, pat=$context")
            if (name.equals("ID", ignoreCase = true)) {
                parser.next()
                context.id = parser.text
                return
            }
            if (name.equals("PatientRef", ignoreCase = true)) {
                parser.next()
                context.reference = parser.text
                return
            }
            if (name.equals("PatientCode", ignoreCase = true)) {
                parser.next()
                context.codeText = parser.text
                return
            }
            if (name.equals("FamilyName", ignoreCase = true)) {
                parser.next()
                context.suffix = parser.text
                return
            }
            if (name.equals("GivenName", ignoreCase = true)) {
                parser.next()
                context.lastName = parser.text
                return
            }
            if (name.equals("Sex", ignoreCase = true)) {
                parser.next()
                context.sex = parser.text
                return
            }
            if (name.equals("Birthdate", ignoreCase = true)) {
                parser.next()
                context.birthDate = parser.text
                return
            }
            if (name.equals("Age", ignoreCase = true)) {
                parser.next()
                context.age = parser.text
                return
            }
            if (name.equals("HasPicture", ignoreCase = true)) {
                parser.next()
                context.flagged = ToastUtils.toBoolean(parser.text)
                return
            }
            if (name.equals("PictureVersion", ignoreCase = true)) {
                parser.next()
                context.note = parser.text
            }
        }

        /**
         * Param tags append a new BedInfo(0) by assigning context.params a list with the extra
         * entry. Other tags fill the newest entry through parseParam.
         */
        @JvmStatic
        fun parseDeviceSnapshot(parser: XmlPullParser, name: String, context: GetDeviceSnapshotRs) {
            if (name.equals("Param", ignoreCase = true)) {
                context.params = context.params + BedInfo(0)
                return
            }
            val params = context.params
            // Before the first Param the newest entry is null, and parseParam then returns at
            // once.
            val param = if (params.size == 0) null else params.get(params.size - 1)
            parseParam(parser, name, param)
        }

        /**
         * Only DeviceCode is read; its text goes to setDeviceCode unchanged.
         */
        @JvmStatic
        fun parseDeviceCode(parser: XmlPullParser, name: String, context: ResolveDeviceBarcodeRs) {
            if (name.equals("DeviceCode", ignoreCase = true)) {
                parser.next()
                val text = parser.text
                context.setDeviceCode(text)
            }
        }

        /**
         * Copies device fields from a matching tag into a DeviceInfo, one field per name. Every
         * other name, including ID, leaves the device untouched. The list readers call it for each
         * tag after their container tag, so the fields go to whichever device is newest at that
         * moment.
         */
        @JvmStatic
        fun parseDeviceInfo(parser: XmlPullParser, name: String, context: DeviceInfo) {
            if (name.equals("Name", ignoreCase = true)) {
                parser.next()
                context.name = parser.text
                return
            }
            if (name.equals("Serial", ignoreCase = true)) {
                parser.next()
                context.serial = parser.text
                return
            }
            if (name.equals("DeviceCode", ignoreCase = true)) {
                parser.next()
                context.code = parser.text
                return
            }
            if (name.equals("DeviceType", ignoreCase = true)) {
                parser.next()
                context.sourceId = parser.text
                return
            }
            if (name.equals("DeviceSubType", ignoreCase = true)) {
                parser.next()
                context.inputText = parser.text
                return
            }
            if (name.equals("PatientID", ignoreCase = true)) {
                parser.next()
                context.patientId = parser.text
                return
            }
            if (name.equals("PatientName", ignoreCase = true)) {
                parser.next()
                context.extra = parser.text
                return
            }
            if (name.equals("BedName", ignoreCase = true)) {
                parser.next()
                context.extraId = parser.text
                return
            }
            if (name.equals("HasPicture", ignoreCase = true)) {
                parser.next()
                context.dirty = ToastUtils.toBoolean(parser.text)
                return
            }
            if (name.equals("PictureVersion", ignoreCase = true)) {
                parser.next()
                context.suffix = parser.text
                return
            }
            if (name.equals("ActualDeviceID", ignoreCase = true)) {
                parser.next()
                // ActualDeviceID must be an integer: "12" gives flag 12, while "12a" throws
                // NumberFormatException. That exception is not caught by parseCommand;
                // parseCommunicationData wraps it in RuntimeException.
                context.flag = parser.text.toInt()
                return
            }
            if (name.equals("IsIdentity", ignoreCase = true)) {
                parser.next()
                // Boolean.parseBoolean gives true only for "true" in any letter case, so "1",
                // "yes", empty or null text give false. HasPicture above goes through
                // ToastUtils.toBoolean instead.
                context.active = java.lang.Boolean.parseBoolean(parser.text)
                return
            }
            if (name.equals("ResourceID", ignoreCase = true)) {
                parser.next()
                context.notes = parser.text
            }
        }

        /**
         * Reads a single assignment. Tags before the first IdentityDevice are patient level, and
         * of those only ID is kept, in assignment.stats.id. From the first IdentityDevice on, tags
         * fill the newest DeviceInfo in assignment.beds.
         */
        @JvmStatic
        fun parseAssignedDevicesById(parser: XmlPullParser, name: String, context: GetAssignedDevicesByIdRs) {
            val assignment = context.assignment
            if (name.equals("IdentityDevice", ignoreCase = true)) {
                // No return follows, so the new device is offered the IdentityDevice tag itself,
                // which parseDeviceInfo leaves alone.
                assignment.beds.add(DeviceInfo())
            }
            val beds = assignment.beds
            val lastBed = if (beds.isEmpty()) null else beds.get(beds.size - 1) as DeviceInfo
            // Once any device exists, ID tags go to parseDeviceInfo, which has no ID field.
            // Example: ID 7, IdentityDevice, Name M1, ID 9 gives stats.id "7" and device name
            // "M1", and the 9 is not stored.
            if (lastBed == null && name.equals("ID", ignoreCase = true)) {
                parser.next()
                assignment.stats.id = parser.text
            }
            if (lastBed != null) {
                parseDeviceInfo(parser, name, lastBed)
            }
        }

        /**
         * Builds the response's device list: each IdentityDevice appends an empty DeviceInfo, and
         * the following tags fill the newest one. Tags before the first IdentityDevice are
         * ignored.
         */
        @JvmStatic
        fun parseUnassignedDevices(parser: XmlPullParser, name: String, context: GetUnassignedDevicesRs) {
            if (name.equals("IdentityDevice", ignoreCase = true)) {
                context.getDevices().add(DeviceInfo())
                return
            }
            val devices = context.getDevices()
            val lastDevice = if (devices.size == 0) null else devices.get(devices.size - 1)
            if (lastDevice != null) {
                parseDeviceInfo(parser, name, lastDevice)
            }
        }

        /**
         * Builds locations with nested beds. Location appends a location and Bed appends a blank
         * bed to the newest location. LocationName and LocationID name the newest location, while
         * Name, ID and PatientID fill the newest bed of the newest location.
         */
        @JvmStatic
        fun parseLocations(parser: XmlPullParser, name: String, context: GetLocationsRs) {
            if (name.equals("Location", ignoreCase = true)) {
                // The bed list is set here because Bed tags add to the beds of the last location.
                val newLocation = Location()
                newLocation.beds = ArrayList()
                context.getLocations().add(newLocation)
                return
            }
            if (name.equals("Bed", ignoreCase = true)) {
                val locations = context.getLocations()
                val lastLocation = if (locations.size == 0) null else locations.get(locations.size - 1)
                // A Bed tag seen before any Location is dropped.
                if (lastLocation != null) {
                    val newBed = Bed()
                    // The bed holds empty strings and no patient until its own tags arrive.
                    newBed.id = ""
                    newBed.name = ""
                    newBed.hasPatient = false
                    lastLocation.beds.add(newBed)
                    return
                }
                return
            }
            val locations = context.getLocations()
            val lastLocation = if (locations.size == 0) null else locations.get(locations.size - 1)
            if (lastLocation != null) {
                // After either branch the code falls through to the bed checks, which match
                // neither of these names.
                if (name.equals("LocationName", ignoreCase = true)) {
                    parser.next()
                    lastLocation.name = parser.text
                } else if (name.equals("LocationID", ignoreCase = true)) {
                    parser.next()
                    lastLocation.id = parser.text
                }
                val beds = lastLocation.beds
                val lastBed = if (beds.size > 0) beds.get(beds.size - 1) else null
                if (lastBed != null) {
                    // Name and ID reach only the bed, so a location's own name must come as
                    // LocationName. A Name tag before the location's first Bed is ignored.
                    if (name.equals("Name", ignoreCase = true)) {
                        parser.next()
                        lastBed.name = parser.text
                        return
                    }
                    if (name.equals("ID", ignoreCase = true)) {
                        parser.next()
                        lastBed.id = parser.text
                        return
                    }
                    if (name.equals("PatientID", ignoreCase = true)) {
                        parser.next()
                        val text = parser.text
                        // Only presence is kept. An empty, missing or "0" PatientID means no
                        // patient, and any other text, such as "42", sets hasPatient to true.
                        if (text == null || text.length == 0 || text.equals("0", ignoreCase = true)) {
                            lastBed.hasPatient = false
                        } else {
                            lastBed.hasPatient = true
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun parseAttachedDevice(parser: XmlPullParser, name: String, context: DeviceAttachedRq) {
            parseDeviceInfo(parser, name, context.getDevice())
        }

        /**
         * Same list building as parseUnassignedDevices, over the search result's devices.
         */
        @JvmStatic
        fun parseSearch(parser: XmlPullParser, name: String, context: SearchRs) {
            if (name.equals("IdentityDevice", ignoreCase = true)) {
                context.getDevices().add(DeviceInfo())
                return
            }
            val devices = context.getDevices()
            val lastDevice = if (devices.size == 0) null else devices.get(devices.size - 1)
            if (lastDevice != null) {
                parseDeviceInfo(parser, name, lastDevice)
            }
        }

        @JvmStatic
        fun parseDeviceResourceCode(parser: XmlPullParser, name: String, context: ResolveResourceCodeRs) {
            if (name.equals("ResourceCode", ignoreCase = true)) {
                parser.next()
                val code = parser.text
                context.setResourceCode(code)
            }
        }

        @JvmStatic
        fun parseDetachedDevice(parser: XmlPullParser, name: String, context: DeviceDetachedRq) {
            parseDeviceInfo(parser, name, context.getDevice())
        }

        /**
         * Fills one BedInfo from Name, Code, Time, Unit and Value tags. A null target, as callers
         * pass before any param exists, leaves it doing nothing.
         */
        @JvmStatic
        fun parseParam(parser: XmlPullParser, name: String, context: BedInfo?) {
            if (context == null) return
            if (name.equals("Name", ignoreCase = true)) {
                parser.next()
                context.setLabel(parser.text)
                return
            }
            if (name.equals("Code", ignoreCase = true)) {
                parser.next()
                context.setCode(parser.text)
                return
            }
            if (name.equals("Time", ignoreCase = true)) {
                parser.next()
                context.setAlias(parser.text)
                return
            }
            if (name.equals("Unit", ignoreCase = true)) {
                parser.next()
                context.setUnit(parser.text)
                return
            }
            if (name.equals("Value", ignoreCase = true)) {
                parser.next()
                context.setDescription(parser.text)
            }
        }

        /**
         * Builds assignments, each holding patient stats and a device list. Assignment appends a
         * BedCounter, and IdentityDevice appends a DeviceInfo to the newest assignment's beds.
         * Other tags go to the newest assignment's stats while it has no devices, and to its
         * newest device after that. So patient tags must come before the assignment's first
         * IdentityDevice to reach the stats.
         */
        @JvmStatic
        fun parseAssignedDevices(parser: XmlPullParser, name: String, context: GetAssignedDevicesRs) {
            if (name.equals("Assignment", ignoreCase = true)) {
                context.dispatcher.add(BedCounter())
                return
            }
            if (name.equals("IdentityDevice", ignoreCase = true)) {
                // The !! needs getLast() to return an assignment, so an IdentityDevice must follow
                // an Assignment tag.
                context.getLast()!!.beds.add(DeviceInfo())
                return
            }
            val last = context.getLast()
            if (last != null) {
                val last2 = context.getLast()
                // getCount() is used as the device count: when it is non-zero, the entry at index
                // getCount() - 1 in beds is filled. Example: a count of 2 selects beds[1].
                val lastBed = if (last2 != null && last2.getCount() != 0) last2.beds.get(last2.getCount() - 1) as DeviceInfo else null
                if (lastBed == null) {
                    parsePatientData(parser, name, last.stats)
                }
                if (lastBed != null) {
                    parseDeviceInfo(parser, name, lastBed)
                }
            }
        }

        /**
         * Fills the record's patient and bed from one tag. Every tag goes to parsePatientData
         * first and then to the bed fields below; only PatientRef is handled by both.
         */
        @JvmStatic
        fun parsePatientByCode(parser: XmlPullParser, name: String, context: GetPatientByCodeRs) {
            val record = context.getRecord()
            parsePatientData(parser, name, record.getPatient())
            if (name.equals("AdmissionDate", ignoreCase = true)) {
                parser.next()
                val text = parser.text
            }
            if (name.equals("IsMine", ignoreCase = true)) {
                parser.next()
                record.getBed().setMine(ToastUtils.toBoolean(parser.text))
                return
            }
            if (name.equals("IsInCharge", ignoreCase = true)) {
                parser.next()
                record.getBed().setInCharge(ToastUtils.toBoolean(parser.text))
                return
            }
            if (name.equals("IsInChargeDisconnected", ignoreCase = true)) {
                parser.next()
                // The value is inverted: a disconnected value that converts to true stores false
                // through setInChargeConnected.
                record.getBed().setInChargeConnected(!ToastUtils.toBoolean(parser.text))
                return
            }
            if (name.equals("IDBed", ignoreCase = true)) {
                parser.next()
                record.getBed().setBedId(parser.text)
                return
            }
            if (name.equals("BedIndex", ignoreCase = true)) {
                parser.next()
                record.getBed().setBedIndex(parser.text)
                return
            }
            if (name.equals("BedName", ignoreCase = true)) {
                parser.next()
                record.getBed().setBedName(parser.text)
                return
            }
            if (name.equals("LocationRef", ignoreCase = true)) {
                parser.next()
                record.getBed().setLocationRef(parser.text)
                return
            }
            if (name.equals("PatientRef", ignoreCase = true)) {
                // parsePatientData has already moved onto the PatientRef text and stored it, so
                // the bed copies patient.reference. Calling next() again would move past the
                // element.
                record.getBed().setPatientRef(record.getPatient().reference)
                return
            }
            if (name.equals("BedCode", ignoreCase = true)) {
                parser.next()
                record.getBed().setBedCode(parser.text)
                return
            }
            if (name.equals("UniteCode", ignoreCase = true)) {
                parser.next()
                record.getBed().setUniteCode(parser.text)
            }
        }

        @JvmStatic
        fun parseDevice(parser: XmlPullParser, name: String, context: GetDeviceRs) {
            parseDeviceInfo(parser, name, context.getDeviceInfo())
        }

        /**
         * Fills the bed of the call's request from one tag, reading each value itself, PatientRef
         * included. The CallHandle branch of parseCommand never sends PatientRef here, because
         * parsePatientData has already consumed that tag's text.
         */
        @JvmStatic
        fun parseBedData(parser: XmlPullParser, name: String, context: CallHandle) {
            val call = context.getRequest()
            Logger2.verbose("IDParser", "parseBedData: tagName=$name, bed=${call.getBed()}")
            if (name.equals("AdmissionDate", ignoreCase = true)) {
                parser.next()
                val text = parser.text
            }
            if (name.equals("IsMine", ignoreCase = true)) {
                parser.next()
                call.getBed().setMine(ToastUtils.toBoolean(parser.text))
                return
            }
            if (name.equals("IsInCharge", ignoreCase = true)) {
                parser.next()
                call.getBed().setInCharge(ToastUtils.toBoolean(parser.text))
                return
            }
            // Inverted the same way as in parsePatientByCode.
            if (name.equals("IsInChargeDisconnected", ignoreCase = true)) {
                parser.next()
                call.getBed().setInChargeConnected(!ToastUtils.toBoolean(parser.text))
                return
            }
            if (name.equals("IDBed", ignoreCase = true)) {
                parser.next()
                call.getBed().setBedId(parser.text)
                return
            }
            if (name.equals("BedIndex", ignoreCase = true)) {
                parser.next()
                call.getBed().setBedIndex(parser.text)
                return
            }
            if (name.equals("BedName", ignoreCase = true)) {
                parser.next()
                call.getBed().setBedName(parser.text)
                return
            }
            if (name.equals("LocationRef", ignoreCase = true)) {
                parser.next()
                call.getBed().setLocationRef(parser.text)
                return
            }
            if (name.equals("PatientRef", ignoreCase = true)) {
                parser.next()
                call.getBed().setPatientRef(parser.text)
                return
            }
            if (name.equals("BedCode", ignoreCase = true)) {
                parser.next()
                call.getBed().setBedCode(parser.text)
                return
            }
            if (name.equals("UniteCode", ignoreCase = true)) {
                parser.next()
                call.getBed().setUniteCode(parser.text)
            }
        }
    }

    /**
     * Walks the parser from its current event and returns the filled object at the Body end tag.
     * The first Command tag's text selects the object type and stamps it with the command name,
     * prefix and responseTag; an unknown name returns null at once. Reaching END_DOCUMENT without
     * a Body end tag, or an XmlPullParserException or IOException, also yields null. Other
     * exceptions thrown by the handlers propagate to the caller.
     */
    override fun parseCommand(prefix: String?, responseTag: String?, parser: XmlPullParser): ParsedMessage? {
        var context: CommandResponse? = null
        // Ints used as 0/1 flags. isParam marks being inside a Param element for Acquisition_RQ,
        // or after the first Param for GetLastCommunicationDataRs; while it is non-zero,
        // parseElement is skipped.
        var isParam = 0
        // isInBody and isInError are set once and never cleared. After an Error start tag, every
        // later tag is first offered to parseElement.
        var isInBody = 0
        var isInError = 0
        // The BedInfo being filled between an Acquisition_RQ's Param start and end tags; it is
        // handed to the dispatcher at the end tag.
        var param: BedInfo? = null
        // Set between an Acquisition_RQ's Device start and end tags, so device fields are read
        // only inside Device and outside Param.
        var deviceRequest = 0
        try {
            // Starts from whatever event the parser is on, without calling next() first.
            var eventType = parser.eventType
            // 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG
            while (eventType != 1) {
                val name = parser.name
                if (eventType == 2) {
                    // Body and Error are matched case-sensitively, unlike the other names here.
                    if (name == "Body") {
                        isInBody = 1
                    }
                    if (name == "Error") {
                        isInError = 1
                    }
                    // outside the body, or inside an error, the response may consume the tag itself
                    if (context == null || isParam != 0 || (isInBody != 0 && isInError == 0) || !context.parseElement(parser, name)) {
                        // The order of these tests matters. With no context yet, or inside a
                        // Param, parseElement is never called. When it is called and returns true,
                        // the tag counts as consumed, and neither the Command check nor the type
                        // handler sees it.
                        if (name.equals("Command", ignoreCase = true)) {
                            parser.next()
                            // The Command element's text is the command name. A later Command tag
                            // would replace context with a new object.
                            val commandName = parser.text
                            // Names match case-insensitively, so "getdevice_rs" also selects
                            // GetDeviceRs.
                            if (commandName.equals("GetPatientByCode_RS", ignoreCase = true)) {
                                context = GetPatientByCodeRs()
                            } else if (commandName.equals("GetDevice_RS", ignoreCase = true)) {
                                context = GetDeviceRs()
                            } else if (commandName.equals("GetDeviceSnapshot_RS", ignoreCase = true)) {
                                context = GetDeviceSnapshotRs()
                            } else if (commandName.equals("GetLastCommunicationData_RS", ignoreCase = true)) {
                                context = GetLastCommunicationDataRs()
                            } else if (commandName.equals("GetUnassignedDevices_RS", ignoreCase = true)) {
                                context = GetUnassignedDevicesRs()
                            } else if (commandName.equals("GetAssignedDevices_RS", ignoreCase = true)) {
                                context = GetAssignedDevicesRs()
                            } else if (commandName.equals("GetAssignedDevicesByDomain_RS", ignoreCase = true)) {
                                context = GetAssignedDevicesByDomainRs()
                            } else if (commandName.equals("GetAssignedDevicesByID_RS", ignoreCase = true)) {
                                context = GetAssignedDevicesByIdRs()
                            } else if (commandName.equals("DeviceAttached_RQ", ignoreCase = true)) {
                                context = DeviceAttachedRq()
                            } else if (commandName.equals("DeviceDetached_RQ", ignoreCase = true)) {
                                context = DeviceDetachedRq()
                            } else if (commandName.equals("DeviceUnassigned_RQ", ignoreCase = true)) {
                                context = DeviceUnassignedRq()
                            } else if (commandName.equals("DeviceDriverEdited_RQ", ignoreCase = true)) {
                                context = DeviceDriverEditedRq()
                            } else if (commandName.equals("Acquisition_RQ", ignoreCase = true)) {
                                context = AcquisitionRq()
                            } else if (commandName.equals("DetachByID_RS", ignoreCase = true)) {
                                context = DetachByIdRs()
                            } else if (commandName.equals("DetachByLabel_RS", ignoreCase = true)) {
                                context = DetachByLabelRs()
                            } else if (commandName.equals("Attach_RS", ignoreCase = true)) {
                                context = AttachRs()
                            } else if (commandName.equals("MonitorStart_RS", ignoreCase = true)) {
                                context = MonitorStartRs()
                            } else if (commandName.equals("MonitorStop_RS", ignoreCase = true)) {
                                context = MonitorStopRs()
                            } else if (commandName.equals("SavePatientPicture_RS", ignoreCase = true)) {
                                context = SavePatientPictureRs()
                            } else if (commandName.equals("DeletePatientPicture_RS", ignoreCase = true)) {
                                context = DeletePatientPictureRs()
                            } else if (commandName.equals("CreatePatient_RS", ignoreCase = true)) {
                                context = CallHandle()
                            } else if (commandName.equals("Search_RS", ignoreCase = true)) {
                                context = SearchRs()
                            } else if (commandName.equals("AttachByID_RS", ignoreCase = true)) {
                                context = AttachByIdRs()
                            } else if (commandName.equals("GetLocations_RS", ignoreCase = true)) {
                                context = GetLocationsRs()
                            } else if (commandName.equals("DeviceUnassignedInfoUpdate_RQ", ignoreCase = true)) {
                                context = DeviceUnassignedInfoUpdateRq()
                            } else if (commandName.equals("DeviceAssignedInfoUpdate_RQ", ignoreCase = true)) {
                                context = DeviceAssignedInfoUpdateRq()
                            } else if (commandName.equals("ResolveDeviceBarcode_RS", ignoreCase = true)) {
                                context = ResolveDeviceBarcodeRs()
                            } else if (commandName.equals("ResolveResourceCode_RS", ignoreCase = true)) {
                                context = ResolveResourceCodeRs()
                            } else if (commandName.equals("LinkResource_RS", ignoreCase = true)) {
                                context = LinkResourceRs()
                            } else if (commandName.equals("ValidateAssociation", ignoreCase = true)) {
                                context = ValidateAssociation()
                            } else {
                                // The rest of the message is left unread in the parser.
                                Logger2.warn("IDParser", "parseMessage: WARN: Command not handled: $commandName")
                                return null
                            }
                            // After stamping, control falls through to the type handler with name
                            // "Command". None of the handlers' name checks match it, so nothing
                            // more is read from this tag.
                            context!!.name = commandName
                            context.source = prefix
                            context.destination = responseTag
                        }
                        when (context) {
                            is GetPatientByCodeRs -> parsePatientByCode(parser, name, context)
                            is GetDeviceRs -> parseDevice(parser, name, context)
                            is GetDeviceSnapshotRs -> parseDeviceSnapshot(parser, name, context)
                            is GetLastCommunicationDataRs -> {
                                // After the first Param, isParam stays 1 for this response. Every
                                // remaining tag is then read into the last param rather than the
                                // device, and it always bypasses parseElement.
                                if (name.equals("Param", ignoreCase = true)) {
                                    // Each Param tag creates a BedInfo through addParam before
                                    // parseCommunicationData reads the tag.
                                    context.addParam(BedInfo())
                                    isParam = 1
                                }
                                parseCommunicationData(parser, name, context, isParam != 0)
                            }
                            is GetUnassignedDevicesRs -> parseUnassignedDevices(parser, name, context)
                            is GetAssignedDevicesRs -> parseAssignedDevices(parser, name, context)
                            is GetAssignedDevicesByDomainRs -> parseAssignedDevicesByDomain(parser, name, context)
                            is GetAssignedDevicesByIdRs -> parseAssignedDevicesById(parser, name, context)
                            is DeviceAttachedRq -> parseAttachedDevice(parser, name, context)
                            is DeviceDetachedRq -> parseDetachedDevice(parser, name, context)
                            is DeviceUnassignedRq -> parseUnassignedDevice(parser, name, context)
                            is AcquisitionRq -> {
                                // Acquisition_RQ is read inline. Param and Device start tags open
                                // sections tracked by isParam and deviceRequest; tags inside a
                                // Param fill param, and tags inside Device but outside Param go to
                                // the dispatcher's device. The end-tag branch below closes both
                                // sections.
                                val dispatcher = context.getDispatcher()
                                if (name.equals("Param", ignoreCase = true)) {
                                    // A new BedInfo replaces param at each Param start; the
                                    // previous one was handed over at its end tag.
                                    param = BedInfo()
                                    isParam = 1
                                } else if (name.equals("Device", ignoreCase = true)) {
                                    deviceRequest = 1
                                } else if (name.equals("Code", ignoreCase = true) && isParam != 0) {
                                    parser.next()
                                    param!!.setCode(parser.text)
                                } else if (name.equals("Name", ignoreCase = true) && isParam != 0) {
                                    parser.next()
                                    param!!.setLabel(parser.text)
                                } else if (name.equals("Value", ignoreCase = true) && isParam != 0) {
                                    parser.next()
                                    param!!.setDescription(parser.text)
                                } else if (name.equals("Unit", ignoreCase = true) && isParam != 0) {
                                    parser.next()
                                    param!!.setUnit(parser.text)
                                } else if (name.equals("Time", ignoreCase = true) && isParam != 0) {
                                    parser.next()
                                    param!!.setAlias(parser.text)
                                } else if (name.equals("Name", ignoreCase = true) && deviceRequest != 0 && isParam == 0) {
                                    parser.next()
                                    dispatcher.getDevice().name = parser.text
                                } else if (name.equals("DriverID", ignoreCase = true) && deviceRequest != 0 && isParam == 0) {
                                    parser.next()
                                    val device = dispatcher.getDevice()
                                    val driverId = parser.text
                                    // The DriverID text is only passed to
                                    // DriverInfo.validateDriverId; the device is not changed here.
                                    DriverInfo.validateDriverId(driverId)
                                } else if (name.equals("Serial", ignoreCase = true) && deviceRequest != 0 && isParam == 0) {
                                    parser.next()
                                    // value is read but not stored
                                    val device = dispatcher.getDevice()
                                    val input = parser.text
                                } else if (name.equals("Number", ignoreCase = true) && deviceRequest != 0 && isParam == 0) {
                                    parser.next()
                                    val device = dispatcher.getDevice()
                                    val input = parser.text
                                } else if (name.equals("Type", ignoreCase = true) && deviceRequest != 0 && isParam == 0) {
                                    parser.next()
                                    // The Type text is stored as the device's driver name.
                                    dispatcher.getDevice().setDriverName(parser.text)
                                } else if (name.equals("Status", ignoreCase = true) && deviceRequest != 0 && isParam == 0) {
                                    parser.next()
                                    val device = dispatcher.getDevice()
                                    val input = parser.text
                                } else if (name.equals("Alarm", ignoreCase = true) && deviceRequest != 0 && isParam == 0) {
                                    parser.next()
                                    val device = dispatcher.getDevice()
                                    val input = parser.text
                                }
                            }
                            // responses with nothing to read from the body
                            is DetachByIdRs -> {}
                            is AttachRs -> {}
                            is AttachByIdRs -> {}
                            is SavePatientPictureRs -> {}
                            is DeletePatientPictureRs -> {}
                            is MonitorStartRs -> {}
                            is MonitorStopRs -> {}
                            is LinkResourceRs -> {}
                            is CallHandle -> {
                                // Each tag is offered to the patient reader and then, except
                                // PatientRef, to the bed reader. Each reader ignores names it does
                                // not handle.
                                parsePatientData(parser, name, context.getRequest().getPatient())
                                if (name.equals("PatientRef", ignoreCase = true)) {
                                    context.getRequest().getBed().setPatientRef(context.getRequest().getPatient().reference)
                                } else {
                                    parseBedData(parser, name, context)
                                }
                            }
                            is SearchRs -> parseSearch(parser, name, context)
                            is GetLocationsRs -> parseLocations(parser, name, context)
                            is DeviceUnassignedInfoUpdateRq -> parseUnassignedInfoUpdate(parser, name, context)
                            is DeviceAssignedInfoUpdateRq -> parseAssignedInfoUpdate(parser, name, context)
                            is ResolveDeviceBarcodeRs -> parseDeviceCode(parser, name, context)
                            is ResolveResourceCodeRs -> parseDeviceResourceCode(parser, name, context)
                            is ValidateAssociation -> parseValidateAssociation(parser, name, context)
                            else -> {
                                // Reached for a context type not listed above; the tag is logged
                                // and skipped.
                                Logger2.warn("IDParser", "parseMessage: WARN: Command not handled: ${context!!.toString()}")
                            }
                        }
                    }
                } else if (eventType == 3) {
                    // The Body end tag is the only exit that returns an object; anything after it
                    // stays unread in the parser.
                    if (name.equals("Body", ignoreCase = true)) {
                        return context
                    }
                    // Only Acquisition_RQ closes its sections at end tags; flags set for other
                    // types stay as they are.
                    if (context is AcquisitionRq) {
                        if (name.equals("Device", ignoreCase = true)) {
                            deviceRequest = 0
                        }
                        if (name.equals("Param", ignoreCase = true)) {
                            // Hands the finished param to the dispatcher and clears isParam. The
                            // next Param then starts a new BedInfo, and later tags may reach
                            // parseElement again.
                            context.getDispatcher().addParam(param!!)
                            isParam = 0
                        }
                    }
                }
                // A handler that read text has already moved onto its TEXT event, so this next()
                // lands on that element's end tag. For an empty element the handler's next()
                // already reached the end tag, and this call moves past it without the end-tag
                // branch seeing it.
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            // Parse and I/O errors are printed and end the loop, so the method returns null.
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }
}
