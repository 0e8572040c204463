/*
 * Describes one widget placed on a page: its identity, type, page, client availability, raw config
 * text and its left, top, width and height. All of these are nullable and null by default, and
 * toString joins them into one comma-separated line.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

/**
 * Instanz eines Widgets in einem Page
 */
class WidgetDTO {
    var id:Int? = null
    var name: String? = null
    var title: String? = null
    var widgetType: Int? = null
    var pageID: Int? = null
    var activeForClientType: Int? = null
    var isAvailableForWebClient: Boolean? = null
    var isAvailableForMobileClient: Boolean? = null
    var config: String? = null
    var left: Int? = null
    var top: Int? = null
    var width: Int? = null
    var height: Int? = null
    override fun toString(): String {
        // Fields print in this fixed order rather than declaration order (pageID comes after
        // config), and the text ends with a trailing comma.
        return "id:${id ?: "null"},"+
                "name:${name ?: "null"},"+
                "title:${title ?: "null"},"+
                "widgetType:${widgetType ?: "null"},"+
                "activeForClientType:${activeForClientType ?: "null"},"+
                "isAvailableForWebClient:${isAvailableForWebClient ?: "null"},"+
                "isAvailableForMobileClient:${isAvailableForMobileClient ?: "null"},"+
                "config:${config ?: "null"},"+
                "pageID:${pageID ?: "null"},"+
                "left:${left ?: "null"},"+
                "top:${top ?: "null"},"+
                "width:${width ?: "null"},"+
                "height:${height ?: "null"},"
    }
}
