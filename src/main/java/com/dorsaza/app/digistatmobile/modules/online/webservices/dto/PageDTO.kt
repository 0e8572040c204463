/*
 * Models one page of the client: its id, name, abbreviation, index, icon, a flag for all
 * locations, a client-type value, flags for web and mobile availability, and the widgets it holds.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class PageDTO {
    var id: Int? = null
    var name: String? = null
    var abbrev: String? = null
    var index: Int? = null
    var isForAllLocations: Boolean? = null
    var iconID: String?= null
    var activeForClientsType: Int? = null
    var isAvailableForWebClient: Boolean? = null
    var isAvailableForMobileClient: Boolean? = null
    /**
     * A mutable list, so widgets can be added after the page is built. toString prints a null list
     * and an empty list the same way.
     */
    var widgets: MutableList<WidgetDTO> ?= null

    override fun toString(): String {
        val sb = StringBuilder()
        // Prints the scalar fields as name:value pairs, writing null for unset ones.
        sb.append("id:")
            .append(this.id ?: "null")
            .append(",name:")
            .append(this.name ?: "null")
            .append(",abbrev:")
            .append(this.abbrev ?: "null")
            .append(",index:")
            .append(this.index ?: "null")
            .append(",isForAllLocations:")
            .append(this.isForAllLocations ?: "null")
            .append(",iconID:")
            .append(this.iconID ?: "null")
            .append(",activeForClientsType:")
            .append(this.activeForClientsType ?: "null")
            .append(",isAvailableForWebClient:")
            .append(this.isAvailableForWebClient ?: "null")
            .append(",isAvailableForMobileClient:")
            .append(this.isAvailableForMobileClient ?: "null")
        sb  .append(",widgets:[")
        // A null list still produces widgets:[], so the output always has the same shape. Each
        // widget is written with its own toString and followed by a comma.
        if (this.widgets != null) {
            for (widget in widgets!!) {
                sb.append(widget.toString()).append(",")
            }
        }
        sb.append("]")
        return sb.toString()
    }
}
