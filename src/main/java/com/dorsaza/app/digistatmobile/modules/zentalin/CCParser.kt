/*
 * Turns one XML command message, read through an XmlPullParser, into a typed CommandResponse. The
 * single method walks the parse events in order. The text of the Command element picks which
 * message object is created. Later start tags fill that message, or a helper object (rule, rule
 * option, parameter, device or driver) held in local variables, and end tags attach each finished
 * helper to the message. The message is returned at the Body end tag; an unknown command, any
 * caught exception or reaching the document end without a Body end tag gives null.
 */
package com.dorsaza.app.digistatmobile.modules.zentalin

import app.cdss.driver.CdssDevice
import app.cdss.driver.CdssParam
import app.cdss.driver.DeviceInfo
import app.cdss.messages.CountHolder
import app.cdss.messages.CountedItems
import app.cdss.messages.CountedItemsB
import app.cdss.messages.CountedItemsC
import app.cdss.messages.EmptyAck
import app.cdss.messages.EmptyCommand
import app.cdss.messages.EmptyEvent
import app.cdss.messages.EmptyNotice
import app.cdss.messages.EmptyQuery
import app.cdss.messages.EmptyReply
import app.cdss.messages.EmptyResponse
import app.cdss.messages.EnabledItems
import app.cdss.messages.ItemHolder
import app.cdss.messages.ItemHolderB
import app.cdss.messages.ItemHolderC
import app.cdss.messages.ItemHolderD
import app.cdss.messages.ItemHolderE
import app.cdss.messages.ItemListC
import app.cdss.messages.LimitedItems
import app.cdss.messages.ParamsRequest
import app.cdss.messages.PayloadHolder
import app.util.MultiHandler.Companion.parameterValueTypeFromString
import app.cdss.model.CdssRule
import app.cdss.model.RuleConfig
import app.util.MultiHandler.Companion.ruleOptionTypeFromInt
import app.archive.Logger2 as Logger
import xml.CommandResponse
import xml.ParsedMessage
import app.modules2.DataModule
import numberutils.parseNumber
import common.ToastUtils.parseBoolean
import textutils.parseText
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * DataModule subclass whose only override builds CDSS command and response messages from XML.
 */
class CCParser : DataModule() {
    /**
     * Returns the filled message, stamped with sessionId as source and clientId as destination.
     * All parse state lives in the locals below and is shared across events. Each helper is
     * replaced at its container's start tag and attached at its end tag, so every setter call in
     * between writes into the most recently started instance.
     */
    override fun parseCommand(sessionId: String?, clientId: String?, parser: XmlPullParser): ParsedMessage? {
        // Each is set once, at the Body and Error start tags, and never cleared; together they
        // decide whether the message's own parseElement gets a chance at each tag.
        var bBody = false
        var bErrors = false
        // Current helper objects. Each is swapped for a fresh instance at its container's start
        // tag, so these initial instances only receive values from tags that appear before any
        // such container.
        var rule: CdssRule = CdssRule()
        var cdssRuleOption: RuleConfig = RuleConfig()
        var cdssParam: CdssParam = CdssParam()
        var cdssParamDevice: CdssDevice = CdssDevice()
        var configuredDrv: DeviceInfo = DeviceInfo()
        // True between the start and end of a CDSSRuleOption, Device or Param element
        // respectively; they gate tags whose names occur in several containers, such as Value or
        // Name.
        var bRuleOption = false
        var bRuleDevice = false
        var bRuleParam = false
        // The message being built. It stays null until a Command element names a known command,
        // and it is what the Body end tag returns.
        var updated: CommandResponse? = null

        try {
            // Starts from whatever event the parser is on, so the caller may hand over a parser
            // already positioned inside the document.
            var eventType = parser.eventType
            var currentName: String?

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // XmlPullParser gives null here for text events; the name is only read in the
                // START_TAG and END_TAG branches.
                currentName = parser.name

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // This Body check is case-sensitive, unlike the case-insensitive Body
                        // check at the end tag.
                        if (currentName == "Body")
                            bBody = true
                        // Both flags feed the test that follows. Because && binds tighter than ||,
                        // it reads updated == null || (bBody && !bErrors) || !parseElement(...).
                        // So parseElement is only consulted once a message exists and either Body
                        // has not begun or an Error start tag has appeared. In an error-free Body
                        // every tag goes straight to the branches here; outside it, a true result
                        // from parseElement skips them.
                        if (currentName == "Error")
                            bErrors = true

                        // Let the current message handle the tag first; parse it here if it does not
                        if (updated == null || bBody && !bErrors || !updated.parseElement(parser, currentName)) {
                            // The command name is the text right after the Command start tag.
                            // next() moves onto that text event, and the loop's own next() later
                            // steps to the Command end tag.
                            if (currentName.equals("Command", ignoreCase = true)) {
                                parser.next()
                                val strCommand = parser.text
                                val newMsgContent: CommandResponse

                                // Case-insensitive match of the command name to the message type
                                // built for it. For example, GetPatientRules_RS yields an
                                // ItemHolderC, whose rules are then filled by the CDSSRule
                                // branches below. A null command text matches none of these and
                                // falls to the else branch.
                                if (strCommand.equals("GetPatientRules_RS", ignoreCase = true))
                                    newMsgContent = ItemHolderC()
                                else if (strCommand.equals("GetPatientRuleOptions_RS", ignoreCase = true))
                                    newMsgContent = ItemListC()
                                else if (strCommand.equals("UpdatePatientRuleStatus_RS", ignoreCase = true))
                                    newMsgContent = PayloadHolder()
                                else if (strCommand.equals("EnableRuleOnPatients_RS", ignoreCase = true))
                                    newMsgContent = EmptyNotice()
                                else if (strCommand.equals("CopyRuleOptionsOnPatients_RS", ignoreCase = true))
                                    newMsgContent = EmptyResponse()
                                else if (strCommand.equals("CopyRuleOnPatients_RS", ignoreCase = true))
                                    newMsgContent = EmptyCommand()
                                else if (strCommand.equals("MonitorStart_RS", ignoreCase = true))
                                    newMsgContent = EmptyQuery()
                                else if (strCommand.equals("MonitorStop_RS", ignoreCase = true))
                                    newMsgContent = EmptyAck()
                                else if (strCommand.equals("Acquisition_RQ", ignoreCase = true))
                                    newMsgContent = ParamsRequest()
                                else if (strCommand.equals("NotifyRuleStatusUpdateOnPatients_RQ", ignoreCase = true))
                                    newMsgContent = EnabledItems()
                                else if (strCommand.equals("NotifyPatientsRuleSetting_RQ", ignoreCase = true))
                                    newMsgContent = CountedItemsC()
                                else if (strCommand.equals("GetParametersDetails_RS", ignoreCase = true))
                                    newMsgContent = ItemHolderB()
                                else if (strCommand.equals("GetConfiguredDriver_RS", ignoreCase = true))
                                    newMsgContent = ItemHolder()
                                else if (strCommand.equals("SetPatientRuleToDefault_RS", ignoreCase = true))
                                    newMsgContent = ItemHolderE()
                                else if (strCommand.equals("SetPatientRuleOptionToDefault_RS", ignoreCase = true))
                                    newMsgContent = ItemHolderD()
                                else if (strCommand.equals("UpdatePatientRuleOptions_RS",ignoreCase = true))
                                    newMsgContent = EmptyEvent()
                                else if (strCommand.equals("SetPatientRuleOptionsToDefault_RS",ignoreCase = true))
                                    newMsgContent = EmptyReply()
                                else if (strCommand.equals("GetPatientsWithRule_RS",ignoreCase = true))
                                    newMsgContent = LimitedItems()
                                else if (strCommand.equals("GetPatientsSelectableForRuleCopy_RS",ignoreCase = true))
                                    newMsgContent = CountedItems()
                                else if (strCommand.equals("GetPatientsSelectableForRuleUpdate_RS",ignoreCase = true))
                                    newMsgContent =  CountedItemsB()
                                else if(strCommand.equals("NotifyRuleEdited_RQ",ignoreCase = true))
                                    newMsgContent =  CountHolder()
                                else {
                                    // An unrecognised command ends parsing at once with null, so
                                    // the rest of the document is not read.
                                    Logger.warn("CCParser", String.format("parseMessage: WARN! Command not handled: %s", strCommand))
                                    return null
                                }

                                // From here on the new message is the target for every later tag.
                                // A second Command element would replace it, along with whatever
                                // had been collected into it.
                                updated = newMsgContent
                                // name keeps the command text exactly as received, in its original
                                // letter case.
                                newMsgContent.name = strCommand
                                newMsgContent.source = sessionId
                                newMsgContent.destination = clientId
                            }

                            // Only the four rule-carrying message types react to a CDSSRule start;
                            // for every other type the tag falls through to its own branch below.
                            if (updated is ItemHolderC || updated is PayloadHolder || updated is ItemHolderE || updated is ItemHolderD) {
                                if (currentName.equals("CDSSRule", ignoreCase = true))
                                    // A fresh CdssRule is created per CDSSRule start. Fields read
                                    // before the next CDSSRule start keep writing into this same
                                    // instance.
                                    rule = CdssRule()
                            }

                            // The rule flags are stored under setters whose names differ from the
                            // tags: Enabled goes to setEnabled, Editable to setChecked,
                            // Configurable to setValid and Copyable to setVisible.
                            if (updated is ItemHolderC || updated is ItemHolderE || updated is ItemHolderD) {
                                if (currentName.equals("ID", ignoreCase = true)) {
                                    // Each leaf value follows the same pattern: next() moves to
                                    // the text event and parser.text returns its content. For an
                                    // empty element such as <Uri/>, next() lands on the end tag
                                    // instead and text is null. The loop's own next() then steps
                                    // past that end tag without handling it.
                                    parser.next()
                                    val ruleID = parser.text
                                    // toInt() throws on missing or non-numeric text. The exception
                                    // is caught by the generic handler at the end, and the method
                                    // then returns null.
                                    rule.ruleId =ruleID.toInt()

                                } else if (currentName.equals("RuleName", ignoreCase = true)) {
                                    parser.next()
                                    val ruleName = parser.text
                                    rule.setName(ruleName)

                                } else if (currentName.equals("Uri", ignoreCase = true)) {
                                    parser.next()
                                    // An empty Uri leaves the rule description as an empty string
                                    // rather than null.
                                    if (parser.text == null)
                                        rule.description = ""
                                    else {
                                        val ruleDescription = parser.text
                                        rule.description = ruleDescription
                                    }
                                } else if (currentName.equals("Enabled", ignoreCase = true)) {
                                    parser.next()
                                    rule.setEnabled(parseBoolean(parser.text))

                                } else if (currentName.equals("Editable", ignoreCase = true)) {
                                    parser.next()
                                    rule.setChecked(parseBoolean(parser.text))

                                } else if (currentName.equals("Configurable", ignoreCase = true)) {
                                    parser.next()
                                    rule.setValid(parseBoolean(parser.text))

                                } else if (currentName.equals("Copyable", ignoreCase = true)) {
                                    parser.next()
                                    rule.setVisible(parseBoolean(parser.text))

                                } else if (currentName.equals("PatientID", ignoreCase = true)) {
                                    parser.next()
                                    val patientID = parser.text

                                }
                            } else if (updated is PayloadHolder) {
                                // Same field handling as the branch above. PayloadHolder keeps a
                                // single rule instead of a list, and the rule is set during the
                                // end-tag handling.
                                if (currentName.equals("ID", ignoreCase = true)) {
                                    parser.next()
                                    val ruleID = parser.text
                                    rule.ruleId = ruleID.toInt()

                                } else if (currentName.equals("RuleName", ignoreCase = true)) {
                                    parser.next()
                                    val ruleName = parser.text
                                    rule.setName(ruleName)

                                } else if (currentName.equals("Uri", ignoreCase = true)) {
                                    parser.next()
                                    if (parser.text == null)
                                        rule.description = ""
                                    else {
                                        val ruleDescription = parser.text
                                        rule.description = ruleDescription
                                    }
                                } else if (currentName.equals("Enabled", ignoreCase = true)) {
                                    parser.next()
                                    rule.setEnabled(parseBoolean(parser.text))

                                } else if (currentName.equals("Editable", ignoreCase = true)) {
                                    parser.next()
                                    rule.setChecked(parseBoolean(parser.text))

                                } else if (currentName.equals("Configurable", ignoreCase = true)) {
                                    parser.next()
                                    rule.setValid(parseBoolean(parser.text))

                                } else if (currentName.equals("Copyable", ignoreCase = true)) {
                                    parser.next()
                                    rule.setVisible(parseBoolean(parser.text))

                                } else if (currentName.equals("PatientID", ignoreCase = true)) {
                                    parser.next()
                                    val patientID = parser.text

                                }
                            } else if (updated is ItemListC) {
                                // A CDSSRuleOptions start empties the option list, so a repeated
                                // wrapper discards the options collected before it.
                                if (currentName.equals("CDSSRuleOptions", ignoreCase = true))
                                    updated.items.clear()

                                // Starting an option replaces the current RuleConfig and opens the
                                // window in which the bRuleOption-gated tags below are accepted.
                                if (currentName.equals("CDSSRuleOption", ignoreCase = true)) {
                                    cdssRuleOption = RuleConfig()
                                    bRuleOption = true
                                } else if (currentName.equals("RuleID", ignoreCase = true)) {
                                    parser.next()
                                    val ruleID = parser.text
                                    cdssRuleOption.setRuleId(ruleID.toInt())

                                } else if (currentName.equals("PatientID", ignoreCase = true)) {
                                    parser.next()
                                    val patientID = parser.text

                                } else if (currentName.equals("Name", ignoreCase = true)) {
                                    parser.next()
                                    val name = parser.text
                                    cdssRuleOption.key = name

                                } else if (currentName.equals("Label", ignoreCase = true)) {
                                    parser.next()
                                    // Label is reset to an empty string first, so an empty Label
                                    // element never leaves a null label.
                                    cdssRuleOption.label = ""
                                    val lable = parser.text
                                    if(lable!=null){
                                        cdssRuleOption.label = lable
                                    }

                                } else if (currentName.equals("Type", ignoreCase = true)) {
                                    parser.next()
                                    val type = parser.text
                                    // The text is parsed as an integer and mapped through
                                    // ruleOptionTypeFromInt; non-numeric text throws and ends
                                    // parsing with null.
                                    cdssRuleOption.setType(ruleOptionTypeFromInt(type.toInt()))

                                } else if (bRuleOption && currentName.equals("Value", ignoreCase = true)) {
                                    // Value and ListItems both pass through parseText before being
                                    // stored on the option.
                                    parser.next()
                                    cdssRuleOption.setValue(parseText(parser.text))

                                } else if (bRuleOption && currentName.equals("ListItems", ignoreCase = true)) {
                                    parser.next()
                                    val listData = parseText(parser.text)
                                    cdssRuleOption.listData = listData

                                } else if (bRuleOption && currentName.equals("Index", ignoreCase = true)) {
                                    parser.next()
                                    val decimals = parser.text
                                    // The Index element supplies the option's decimals; an empty
                                    // Index gives 0.
                                    cdssRuleOption.decimals = if(decimals!=null)decimals.toInt() else 0

                                } else if (bRuleOption && currentName.equals("MaxLimit", ignoreCase = true)) {
                                    parser.next()
                                    // An empty MaxLimit stores null; otherwise parseNumber
                                    // converts the text. MinLimit below follows the same rule.
                                    if(parser.text!=null) {
                                        val maxLmt = parser.text
                                        cdssRuleOption.maxValue= parseNumber(maxLmt)
                                    } else {
                                        cdssRuleOption.maxValue= null
                                    }


                                } else if (bRuleOption && currentName.equals("MinLimit", ignoreCase = true)) {
                                    parser.next()
                                    if(parser.text!=null) {
                                        val minLmt = parser.text
                                        cdssRuleOption.minValue= parseNumber(minLmt)
                                    } else {
                                        cdssRuleOption.minValue= null
                                    }
                                }
                            } else if (updated is PayloadHolder) {
                            } else if (updated is EmptyNotice) {
                            } else if (updated is EmptyResponse) {
                            } else if (updated is EmptyQuery) {
                            } else if (updated is EmptyAck) {
                            } else if (updated is ItemHolderE) {
                            } else if (updated is ItemHolderD) {
                            } else if (updated is ParamsRequest) {
                                // A Device start creates the device and attaches it to the request
                                // body at once. DriverID, Name, Serial, Number and Type tags then
                                // fill the object the body already holds, and the end tag sets it
                                // again.
                                if (currentName.equals("Device", ignoreCase = true)) {
                                    cdssParamDevice = CdssDevice()
                                    updated.body.setDevice(cdssParamDevice)
                                    bRuleDevice = true

                                } else if (currentName.equals("Param", ignoreCase = true)) {
                                    cdssParam = CdssParam()
                                    bRuleParam = true
                                } else if (currentName.equals("DriverID", ignoreCase = true)) {

                                    // DriverID is not gated by bRuleDevice, so it always writes
                                    // into the latest device, or into the initial one before any
                                    // Device start.
                                    parser.next()
                                    cdssParamDevice.id = parser.text

                                } else if (currentName.equals("Code", ignoreCase = true) && bRuleParam) {

                                    parser.next()
                                    cdssParam.paramId = parser.text

                                } else if (currentName.equals("Name", ignoreCase = true) && bRuleParam) {
                                    parser.next()
                                    cdssParam.label = parser.text

                                } else if (currentName.equals("Value", ignoreCase = true) && bRuleParam) {
                                    parser.next()
                                    cdssParam.value = parser.text

                                } else if (currentName.equals("Unit", ignoreCase = true) && bRuleParam) {
                                    parser.next()
                                    if(parser.text==null)
                                        cdssParam.unitName = ""
                                    else {
                                        val unit = parser.text
                                        cdssParam.unitName = unit
                                    }
                                } else if (currentName.equals("UnitID", ignoreCase = true)) {
                                    parser.next()
                                    cdssParam.unitId = parser.text
                                } else if (currentName.equals("Time", ignoreCase = true) && bRuleParam) {
                                    parser.next()
                                    val time = parser.text

                                } else if (currentName.equals("BedID", ignoreCase = true)) {
                                    // BedID goes to setBed and PatientID to setPattern, both on
                                    // the request body rather than on the device or parameter.
                                    parser.next()
                                    updated.body.setBed(parser.text)

                                } else if (currentName.equals("PatientID", ignoreCase = true)) {
                                    parser.next()
                                    updated.body.setPattern(parser.text)

                                } else if (currentName.equals("ParameterType", ignoreCase = true)) {
                                    parser.next()
                                    val parameterType = parser.text

                                    cdssParam.category = parameterValueTypeFromString(parameterType)
                                } else if (currentName.equals("Name", ignoreCase = true) && bRuleDevice && !bRuleParam) {
                                    parser.next()
                                    val name = parser.text
                                    cdssParamDevice.title = name
                                } else if (currentName.equals("Serial", ignoreCase = true) && bRuleDevice && !bRuleParam) {
                                    parser.next()
                                    val serial = parser.text
                                    cdssParamDevice.serial = serial
                                }
                                else if (currentName.equals("Number", ignoreCase = true) && bRuleDevice && !bRuleParam){
                                    parser.next()
                                    val number = parser.text
                                    // An empty or missing Number leaves the device's earlier
                                    // number untouched.
                                    if(number!=null && number.isNotEmpty()) cdssParamDevice.number = number
                                }
                                else if (currentName.equals("Type", ignoreCase = true) && bRuleDevice && !bRuleParam) {
                                    parser.next()
                                    val type = parser.text
                                    cdssParamDevice.deviceType = type
                               }
                            } else if (updated is EnabledItems) {
                                // RuleID is stored through setCount. Integer.parseInt throws on
                                // missing or non-numeric text, which ends parsing with null.
                                if (currentName.equals("RuleID", ignoreCase = true)) {
                                    parser.next()
                                    val count = parser.text
                                    updated.setCount(Integer.parseInt(count))

                                } else if (currentName.equals("Enabled", ignoreCase = true)) {
                                    parser.next()

                                    updated.setEnabled(parseBoolean(parser.text))

                                } else if (currentName.equals("ID", ignoreCase = true)) {
                                    parser.next()
                                    // Each ID element appends one entry, so duplicates are kept
                                    // and order follows the document.
                                    updated.items.add(parser.text)

                                }
                            } else if (updated is CountedItemsC) {
                                // Same RuleID-and-ID scheme as EnabledItems, without the Enabled
                                // flag.
                                if (currentName.equals("RuleID", ignoreCase = true)) {
                                    parser.next()
                                    val count = parser.text
                                    updated.setCount(Integer.parseInt(count))

                                } else if (currentName.equals("ID", ignoreCase = true)) {
                                    parser.next()
                                    updated.items.add(parser.text)

                                }
                            } else if (updated is ItemHolderB) {
                                // Each Param start replaces the current parameter, which is added
                                // to the message list at the Param end tag.
                                if (currentName.equals("Param", ignoreCase = true)) {
                                    cdssParam = CdssParam()

                                } else if (currentName.equals("ParamID", ignoreCase = true)) {
                                    parser.next()
                                    // For this message type, missing text becomes an empty string
                                    // for ParamID, UnitID and ParamLabel. In the ItemHolder branch
                                    // below, ParamID and UnitID are stored as read.
                                    cdssParam.paramId = if(parser.text!=null)parser.text else ""

                                } else if (currentName.equals("UnitID", ignoreCase = true)) {
                                    parser.next()
                                    cdssParam.unitId = if(parser.text!=null)parser.text else ""

                                } else if (currentName.equals("ParamLabel", ignoreCase = true)) {
                                    parser.next()
                                    cdssParam.label = if(parser.text!=null)parser.text else ""

                                } else if (currentName.equals("UnitLabel", ignoreCase = true)) {
                                    parser.next()
                                    if(parser.text==null)
                                        cdssParam.unitName = ""
                                    else {
                                        val unit = parser.text
                                        cdssParam.unitName = unit
                                    }

                                } else if (currentName.equals("ParameterType", ignoreCase = true)) {
                                    parser.next()
                                    val parameterType = parser.text
                                    // An empty ParameterType reaches parameterValueTypeFromString
                                    // as an empty string rather than null.
                                    cdssParam.category = parameterValueTypeFromString(if(parameterType!=null)parameterType else "")

                                }
                            } else if (updated is ItemHolder) {
                                // A ConfiguredDriver start replaces the current driver. Its Param
                                // elements are collected into it, and the driver joins the message
                                // list at the ConfiguredDriver end tag.
                                if (currentName.equals("ConfiguredDriver", ignoreCase = true)) {
                                    configuredDrv = DeviceInfo()


                                } else if (currentName.equals("DvdID", ignoreCase = true)) {
                                    parser.next()
                                    val id = parser.text
                                    // DvdID is parsed as an integer, so non-numeric text ends
                                    // parsing with null. The DeviceType text is stored through
                                    // setParamIds and the DrvID text through setUuid.
                                    configuredDrv.setId(id.toInt())

                                } else if (currentName.equals("DeviceType", ignoreCase = true)) {
                                    parser.next()
                                    val devType = parser.text
                                    configuredDrv.setParamIds(devType)

                                } else if (currentName.equals("Model", ignoreCase = true)) {
                                    parser.next()
                                    val model = parser.text
                                    configuredDrv.setModel(model)

                                } else if (currentName.equals("Name", ignoreCase = true)) {
                                    // Name is not gated here. A Name anywhere inside this message,
                                    // including inside a Param, sets the driver's device name.
                                    parser.next()
                                    val devName = parser.text
                                    configuredDrv.setDeviceName(devName)

                                } else if (currentName.equals("DrvID", ignoreCase = true)) {
                                    parser.next()
                                    val drvID = parser.text
                                    configuredDrv.setUuid(drvID)

                                } else if (currentName.equals("Param", ignoreCase = true)) {
                                    // Param handling mirrors ItemHolderB, except that the
                                    // parameter joins the driver rather than the message.
                                    cdssParam = CdssParam()


                                } else if (currentName.equals("ParamID", ignoreCase = true)) {
                                    parser.next()
                                    cdssParam.paramId = parser.text

                                } else if (currentName.equals("UnitID", ignoreCase = true)) {
                                    parser.next()
                                    cdssParam.unitId = parser.text

                                } else if (currentName.equals("ParamLabel", ignoreCase = true)) {
                                    parser.next()
                                    cdssParam.label = if(parser.text!=null)parser.text else ""

                                } else if (currentName.equals("UnitLabel", ignoreCase = true)) {
                                    parser.next()
                                    if(parser.text==null)
                                        cdssParam.unitName = ""
                                    else {
                                        val unit = parser.text
                                        cdssParam.unitName = unit
                                    }
                                } else if (currentName.equals("ParameterType", ignoreCase = true)) {
                                    parser.next()
                                    val parameterType = parser.text
                                    cdssParam.category = parameterValueTypeFromString(parameterType)

                                }
                            } else if (updated is LimitedItems) {
                                // Same RuleID-and-ID scheme as the notification messages above.
                                if (currentName.equals("RuleID", ignoreCase = true)) {
                                    parser.next()
                                    val count = parser.text
                                    updated.setCount(Integer.parseInt(count))

                                } else if (currentName.equals("ID", ignoreCase = true)) {
                                    parser.next()
                                    updated.items.add(parser.text)

                                }
                            } else if (updated is CountedItems) {
                                // Here RuleID goes through toInt instead of Integer.parseInt; both
                                // throw on non-numeric text.
                                if (currentName.equals("RuleID", ignoreCase = true)) {
                                    parser.next()
                                    val ruleID = parser.text
                                    updated.setCount( ruleID.toInt())

                                } else if (currentName.equals("ID", ignoreCase = true)) {
                                    parser.next()
                                    val id = parser.text
                                    updated.items.add(id)

                                }
                            } else if (updated is CountedItemsB) {
                                if (currentName.equals("RuleID", ignoreCase = true)) {
                                    parser.next()
                                    val ruleID = parser.text
                                    updated.setCount( ruleID.toInt())

                                } else if (currentName.equals("ID", ignoreCase = true)) {
                                    parser.next()
                                    val id = parser.text
                                    updated.items.add(id)

                                }
                            } else if (updated is CountHolder) {
                                // Only RuleID is read for this message type; every other tag is
                                // ignored.
                                if (currentName.equals("RuleID", ignoreCase = true)) {
                                    parser.next()
                                    var id = parser.text
                                    updated.setCount(id.toInt())

                                }
                            } else {
                                // Reached for message types with no branch above, such as
                                // EmptyCommand, EmptyEvent and EmptyReply, whose tags are
                                // therefore only logged.
                                Logger.warn("CCParser", String.format("parseMessage: WARN! Command not handled: %s", updated!!.toString()))

                            }
                        }
                    }

                    XmlPullParser.END_TAG
                    -> {
                        // The Body end tag finishes parsing and returns the message, even if an
                        // Error element was seen; nothing after Body is read.
                        if (currentName.equals("Body", ignoreCase = true)) {
                            return updated

                        } else if (updated is ItemHolderC || updated is PayloadHolder) {
                            if (currentName.equals("CDSSRule", ignoreCase = true)) {
                            }
                        }
                        // Each rule is added once per CDSSRule end. Since every CDSSRule start
                        // creates a new rule, the list entries are distinct objects in document
                        // order.
                        if (updated is ItemHolderC) {
                            if (currentName.equals("CDSSRule", ignoreCase = true))
                                updated.items.add(rule)
                        } else if (updated is ItemHolderE) {
                            if (currentName.equals("CDSSRule", ignoreCase = true))
                                updated.items.add(rule)
                        } else if (updated is ItemHolderD) {
                            if (currentName.equals("CDSSRule", ignoreCase = true))
                                updated.items.add(rule)
                        } else if (updated is PayloadHolder) {
                            // setPayload runs on every end tag, not only CDSSRule. The payload is
                            // therefore whichever rule object is current at the last end tag
                            // before Body.
                            updated.setPayload(rule)
                        } else if (updated is ItemListC) {
                            // Closing an option adds it and closes the window for the gated option
                            // tags. An option without a matching end tag is never added.
                            if (currentName.equals("CDSSRuleOption", ignoreCase = true)) {
                                updated.items.add(cdssRuleOption)
                                bRuleOption = false
                            }
                        } else if (updated is ParamsRequest) {
                            // These two checks are case-sensitive, unlike the start-tag checks.
                            // Only tags spelled exactly Device and Param close the device and the
                            // parameter and clear their flags.
                            if (currentName.equals("Device")) {
                                updated.body.setDevice(cdssParamDevice)
                                bRuleDevice = false
                            } else if (currentName.equals("Param")) {
                                // The parameter joins the params list of the device the body
                                // currently holds, which is the last Device started.
                                updated.body.device.params.add(cdssParam)
                                bRuleParam = false
                            }
                        } else if (updated is ItemHolderB) {
                            if (currentName.equals("Param", ignoreCase = true))
                                updated.items.add(cdssParam)
                        } else if (updated is ItemHolder) {
                            if (currentName.equals("Param", ignoreCase = true)) {
                                // Parameters whose paramId is exactly "?" are left out of the
                                // driver; all others are kept in document order.
                                if (!cdssParam.paramId.equals("?"))
                                    configuredDrv.getParams().add(cdssParam)
                            }
                            if (currentName.equals("ConfiguredDriver", ignoreCase = true))
                                // The driver is added with whatever params it has collected so
                                // far. The list holds that same object, so a later Param end
                                // outside any driver would still add to it.
                                updated.items.add(configuredDrv)
                        } else if (updated is EnabledItems) {
                        } else if (updated is CountedItemsC) {
                        } else if (updated is LimitedItems) {
                        } else if (updated is CountedItems) {
                        } else if (updated is CountedItemsB) {
                        } else if (updated is CountHolder) {
                        }
                    }
                }

                // Advances to the next event. Together with the next() calls inside the branches,
                // this consumes each leaf element's start, text and end events.
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            // Parse and I/O errors and any other exception are printed, including number-format
            // failures from the toInt and parseInt calls above. The method then falls through to
            // return null.
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached after any caught exception, or when the document ends without a Body end tag; a
        // partly built message is discarded.
        return null
    }
}
