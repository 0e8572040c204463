/*
 * Describes one widget parameter as nullable mutable properties: its labels, unit, device, driver
 * and query references, colours, symbols, line and axis settings, and position. Its toString
 * writes a subset of these as one comma-separated line, which WidgetConfigTextGridDTO embeds for
 * each entry of its parameter list.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

/**
 * Konfiguration eines Parameters eines Widgets
 */
class WidgetParamDTO{
    var id:Int? = null
    var label: String? = null
    var unitId: Int? = null
    var unitLabel: String? = null
    var groupName: String? = null
    var actualDeviceId: Int? = null
    var actualDeviceChannel: String? = null
    var driverId: String? = null
    var queryId: Int? = null
    var color_primary_dark: String? = null
    var color_primary_light: String? = null
    var color_marker_dark: String? = null
    var color_marker_light: String? = null
    var color_fill_dark: String? = null
    var color_fill_light: String? = null
    /**
     * This is the only property with a non-null default, so an untouched instance reports 1.0
     * rather than null.
     */
    var color_fill_opacity: Float? = 1f
    var symbolId: Int? = null
    var alarmSymbolId: Int? = null
    var outboundSymbolId: Int? = null
    var lineStyle: Int? = null
    var lineType: Int? = null
    var showLine: Boolean? = null
    var showValues: Boolean? = null
    var ref_YAxis: Int? = null
    var maxDecimals: Int? = null
    var position: Int? = null

    override fun toString(): String {
        // Only the id, label, unit, colour, symbol, line and axis fields are written; groupName,
        // the device, driver and query fields, maxDecimals and position never appear, and the text
        // ends with a comma.
        return "id:${id ?: "null"},"+
                "label:${label ?: "null"},"+
                "unitId:${unitId ?: "null"},"+
                "unitLabel:${unitLabel ?: "null"},"+
                "color_primary_dark:${color_primary_dark ?: "null"},"+
                "color_primary_light:${color_primary_light ?: "null"},"+
                "color_marker_dark:${color_marker_dark ?: "null"},"+
                "color_marker_light:${color_marker_light ?: "null"},"+
                "color_fill_dark:${color_fill_dark ?: "null"},"+
                "color_fill_light:${color_fill_light ?: "null"},"+
                "color_fill_opacity:${color_fill_opacity ?: "null"},"+
                "symbolId:${symbolId ?: "null"},"+
                "alarmSymbolId:${alarmSymbolId ?: "null"},"+
                "outboundSymbolId:${outboundSymbolId ?: "null"},"+
                "lineStyle:${lineStyle ?: "null"},"+
                "lineType:${lineType ?: "null"},"+
                "showLine:${showLine ?: "null"},"+
                "showValues:${showValues ?: "null"},"+
                "ref_YAxis:${ref_YAxis ?: "null"},"
    }
}
