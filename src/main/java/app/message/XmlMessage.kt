/*
 * Builds the XML request text for one of several mobile-message commands, chosen by the integer
 * type fixed at construction. toXml() switches on type: 0 lists patient ids for GetAllergies_RQ, 1
 * and 2 send bed ids to add or remove a bed, and 3 lists Bed ids for MonitorStartAll_RQ. Types 4
 * and 5 list module ids to get or refresh system options. Any other type falls through to a
 * GetApiServicesConfig_RQ listing ModuleInfo names. items must be assigned before toXml() runs,
 * and its element type must match the type.
 */
package app.message

import app.messaging.AlarmNode
import device.Bed
import moduleinfo.ModuleInfo
import utils.ToastUtils
import java.security.InvalidParameterException

/**
 * Builds the request XML for the message kind given by [type].
 */
class XmlMessage(type: Int) : AlarmNode() {
    /**
     * Only the no-argument and bed-list constructors assign items. After the primary constructor
     * alone, reading it throws UninitializedPropertyAccessException.
     */
    lateinit var items: ArrayList<Any>
    private var type = 0

    /**
     * Gives type 0 with an empty list, which produces an allergies request with an empty Body.
     */
    constructor() : this(0) {
        items = ArrayList()
    }
    /**
     * Gives type 3, so the list is expected to hold Bed objects.
     */
    constructor(beds: ArrayList<Any>) : this(3) {
        items = beds
    }

    override fun toXml(): String {
        when (type) {
            0 -> return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<MobileMessage>" +
                    "<SourceModule>BCMA</SourceModule>" +
                    "<DestinationModule>BCMAManager</DestinationModule>" +
                    "<Command>GetAllergies_RQ</Command>" +
                    "<Body>" +
                    StringBuilder().also { sb ->
                        if (items.isNotEmpty()) {
                            // The PatientIds wrapper appears only when there is at least one id.
                            // Ids are inserted through their toString without escaping.
                            sb.append("<PatientIds>")
                            for (patientId in items) {
                                sb.append("<PatientId>$patientId</PatientId>")
                            }
                            sb.append("</PatientIds>")
                        }
                    }.toString() +
                    "</Body>" +
                    "</MobileMessage>"

            1 -> {
                // An empty list is rejected with InvalidParameterException before any text is
                // built.
                if (items.size < 1) throw InvalidParameterException("Invalid data array size!")
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<MobileMessage>" +
                        "<SourceModule>Domain</SourceModule>" +
                        "<DestinationModule>DomainManager</DestinationModule>" +
                        "<Command>AddMyBed_RQ</Command>" +
                        "<Body>" +
                        "<ID>" +
                        (if (items.size == 1) {
                            // A single id must be a String or the cast throws. With two or more
                            // items, the whole list is passed to ToastUtils.join.
                            items[0] as String
                        } else {
                            ToastUtils.join(items)
                        }) +
                        "</ID>" +
                        "</Body>" +
                        "</MobileMessage>"
            }

            // Same shape as type 1 apart from the RemoveMyBed_RQ command.
            2 -> {
                if (items.size < 1) throw InvalidParameterException("Invalid data array size!")
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<MobileMessage>" +
                        "<SourceModule>Domain</SourceModule>" +
                        "<DestinationModule>DomainManager</DestinationModule>" +
                        "<Command>RemoveMyBed_RQ</Command>" +
                        "<Body>" +
                        "<ID>" +
                        (if (items.size == 1) (items[0] as String) else ToastUtils.join(
                            items
                        )) +
                        "</ID>" +
                        "</Body>" +
                        "</MobileMessage>"
            }

            3 -> {
                val sb = StringBuilder()
                // The three %s placeholders in this header are filled by the String.format call
                // below with the source, destination and command names.
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<MobileMessage>" +
                        "    <SourceModule>%s</SourceModule>" +
                        "    <DestinationModule>%s</DestinationModule>" +
                    "    <Command>%s</Command>" +
                        "    <Body>" +
                        "       <IDs>")
                for (bed in items) {
                    // Every item must be a Bed, else ClassCastException.
                    sb.append("<ID>" + (bed as Bed).getBedId() + "</ID>")
                }
                sb.append("               </IDs>" +
                        "   </Body>" +
                        "</MobileMessage>")

                return java.lang.String.format(sb.toString(), *arrayOf("SMARTCENTRALMOBILE", "FenneLiaMobileManager", "MonitorStartAll_RQ"))
            }

            4 -> {
                var request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<MobileMessage>" +
                        "<SourceModule>SystemOptions</SourceModule>" +
                        "<DestinationModule>SystemOptionManager</DestinationModule>" +
                        "<Command>GetSystemOptions_RQ</Command>" +
                        "<Body>" +
                        "<ModuleIDs>"

                // Items are treated as module id strings. An empty list still emits an empty
                // ModuleIDs element.
                for (_id in items as ArrayList<String>) {
                    request += "<ModuleID>$_id</ModuleID>"
                }
                request += "</ModuleIDs>" +
                        "</Body>" +
                        "</MobileMessage>"

                return request
            }

            5 -> {
                var request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<MobileMessage>" +
                        "<SourceModule>SystemOptions</SourceModule>" +
                        "<DestinationModule>SystemOptionManager</DestinationModule>" +
                        "<Command>RefreshSystemOptions_RQ</Command>" +
                        "<Body>" +
                        "<ModuleIDs>"

                // Identical to type 4 except for the RefreshSystemOptions_RQ command.
                for (_id in items as ArrayList<String>) {
                    request += "<ModuleID>$_id</ModuleID>"
                }
                request += "</ModuleIDs>" +
                        "</Body>" +
                        "</MobileMessage>"

                return request
            }

            else -> {}
        }

        // Reached for any type outside 0 to 5.
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<MobileMessage>" +
                "    <SourceModule>%s</SourceModule>" +
                "    <DestinationModule>%s</DestinationModule>" +
            "    <Command>%s</Command>" +
                "    <Body>")
        val serviceListSb = StringBuilder()
        serviceListSb.append("<ApiServiceList>")
        // Items are read as ModuleInfo, and only moduleName is sent, without escaping.
        for (info in items as ArrayList<ModuleInfo>) {
            serviceListSb.append("<ApiService>")
            serviceListSb.append("<ModuleName>").append(info.moduleName).append("</ModuleName>")
            serviceListSb.append("</ApiService>")
        }
        serviceListSb.append("</ApiServiceList>")
        sb.append(serviceListSb.toString())
        sb.append("    </Body>" +
                "</MobileMessage>")

        // Fills the three placeholders in order: source module, destination module, command.
        return java.lang.String.format(sb.toString(), *arrayOf("API", "ApiManager", "GetApiServicesConfig_RQ"))
    }

    /**
     * Runs after the type property's initializer to 0, so the stored type ends up as the
     * constructor argument, including 3 from the bed-list constructor.
     */
    init {
        this.type = type
    }
}
