package com.dorsaza.app.digistatmobile.modules.bcma

import app.archive.Logger2
import app.cynelio.listeners2.OrderStatus
import app.entries.Entry
import app.label.Label
import app.model.display.DisplayField
import app.model.display.Order
import app.model.display.TextHolder
import app.modules2.DataModule
import org.xmlpull.v1.XmlPullParser
import xml.CommandResponse
import xml.ParsedMessage

/**
 * An answer of BCMAManager: the orders (of one patient when patientId is set), the allergies by
 * patient id and the capabilities that BCMAManager grants (each with its options), as the BCMA
 * commands carry them.
 */
class BMMessage : CommandResponse() {
    var patientId: String? = null
    val orders = ArrayList<Order>()
    val allergies = HashMap<String, ArrayList<Label>>()
    val capabilities = ArrayList<Entry>()
}

/**
 * Parses the BCMA commands: GetOrders_RS, GetPatientOrders_RS, GetFastOrders_RS, GetOrderByBarcode_RS
 * (Order elements with their Property elements, and Capability elements with GetOrders_RS),
 * GetAllergies_RS (Allergy elements) and PerformAction_RS.
 */
class BMParser : DataModule() {

    override fun parseCommand(source: String, target: String, parser: XmlPullParser): ParsedMessage? {
        val output = BMMessage()
        output.source = source
        output.destination = target
        var order: Order? = null
        var allergy: Label? = null
        var allergyPatient = ""
        var capability: Entry? = null
        var property: DisplayField? = null
        var body = false
        try {
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                if (event == XmlPullParser.START_TAG) {
                    if (name == "Body") {
                        body = true
                    } else if (!body && output.parseElement(parser, name)) {
                        // Status, Desc, Code and UTCTimestamp
                    } else if (name == "Command") {
                        parser.next()
                        output.name = parser.text
                    } else if (name == "Order") {
                        order = Order()
                    } else if (name == "Allergy") {
                        allergy = Label()
                    } else if (name == "Capability") {
                        capability = Entry("")
                    } else if (name == "Property" && order != null) {
                        property = DisplayField()
                    } else if (body && name in FIELDS) {
                        parser.next()
                        val text = if (parser.eventType == XmlPullParser.TEXT) parser.text else ""
                        if (capability != null) {
                            if (name == "Name") capability.name = text else capability.options.add(Entry(text))
                        } else if (property != null) {
                            setField(property, name, text)
                        } else if (allergy != null) {
                            if (name == "PatientID") allergyPatient = text else if (name == "Name") allergy.setText(text)
                        } else if (order != null) {
                            setField(order, name, text)
                        } else if (name == "PatientID") {
                            output.patientId = text
                        }
                        if (parser.eventType == XmlPullParser.END_TAG) {
                            event = parser.eventType
                            continue
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (name == "Body") {
                        return output
                    } else if (name == "Order" && order != null) {
                        output.orders.add(order)
                        order = null
                    } else if (name == "Property" && order != null && property != null) {
                        order.details.entries.add(property)
                        order.details.entriesByKey[property.key] = property
                        property = null
                    } else if (name == "Capability" && capability != null) {
                        output.capabilities.add(capability)
                        capability = null
                    } else if (name == "Allergy" && allergy != null) {
                        output.allergies.getOrPut(allergyPatient) { ArrayList() }.add(allergy)
                        allergy = null
                    }
                }
                event = parser.next()
            }
        } catch (e: Exception) {
            Logger2.warn("BMParser", "parseCommand: WARN: $e")
        }
        return null
    }

    private fun setField(order: Order, name: String, text: String) {
        when (name) {
            "PatientID" -> order.patientId = text
            "OrderID" -> order.itemId = text
            "ScheduleID" -> order.orderGroup = text
            "ScheduledTimeUTC" -> order.orderSlot = text
            "PrescriptionID" -> order.label = text
            "OrderStatus" -> order.status = OrderStatus.valueOf(text)
            "StartTimeUTC" -> order.startTime = text.toLong()
            "ReadyTimeUTC" -> order.readyTime = text.toLong()
            "Reference" -> order.reference = text
            "Witnessed" -> order.witnessed = text.toBoolean()
            "Barcode" -> order.details.barcodes.add(TextHolder().also { it.text = text })
        }
    }

    private fun setField(property: DisplayField, name: String, text: String) {
        when (name) {
            "Code" -> property.key = text
            "Name" -> property.name = text
            "Value" -> property.value = text
            "Unit" -> property.unit = text
            "Editable" -> property.editable = text.toBoolean()
        }
    }

    companion object {
        private val FIELDS = setOf(
            "PatientID", "OrderID", "ScheduleID", "ScheduledTimeUTC", "PrescriptionID", "OrderStatus",
            "StartTimeUTC", "ReadyTimeUTC", "Reference", "Witnessed", "Barcode", "Name", "Option",
            "Code", "Value", "Unit", "Editable"
        )
    }
}
