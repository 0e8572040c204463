package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

/*
 * DTO for the Widget configuration object
 * Base class for all WidgetConfigDTO classes
 */
open class WidgetConfigBaseDTO {
    var widgetId: Int? = null
    var name: String? = null
    var dataSource: Int? = null

    /**
     * Ends with a comma so subclasses can append their fields straight after super.toString();
     * null fields print as "null".
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("widgetId:").append(widgetId ?: "null")
            .append(",name:").append(name ?: "null")
            .append(",dataSource:").append(dataSource ?: "null")
            .append(",")
        return sb.toString()
    }
}
