/*
 * Adds chart type, size, position, colours, axis settings and the parameters to plot to the base
 * widget configuration. toString builds on the base text, then appends each field in declaration
 * order, printing "null" or "" for unset values.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

/*
 * DTO for the chart Widget configuration object
 */
class WidgetConfigChartDTO : WidgetConfigBaseDTO() {
    var chart_type: Int? = null
    var background_color_dark: String? = null
    var background_color_light: String? = null
    /**
     * When non-null, toString reads indexes 0 and 1, so the array needs at least two elements. The
     * same holds for AxisY_right and absolute_position.
     */
    var AxisY_left: FloatArray? = null
    var AxisY_right: FloatArray? = null
    var width: Int? = null
    var height: Int? = null
    var absolute_position: IntArray? = null
    var showLegend: Int? = null
    var showValues: Boolean? = null
    var gridLines: Int? = null
    var animate: Int? = null
    var AxisY_left_textcolor_dark: String? = null
    var AxisY_left_textcolor_light: String? = null
    var AxisY_right_textcolor_dark: String? = null
    var AxisY_right_textcolor_light: String? = null
    var AxisX_textcolor_dark: String? = null
    var AxisX_textcolor_light: String? = null
    var parameters: List<WidgetParamDTO>? = null

    override fun toString(): String {
        val sb = StringBuilder()
        // The base text already ends with a comma, so chart_type is appended without one. A left
        // axis of [0.0, 100.0] prints as "[0.0100.0]" because no separator is added between the
        // two values.
        sb.append(super.toString())
            .append("chart_type:").append(chart_type ?: "null")
            .append(",background_color_dark:").append(background_color_dark ?: "null")
            .append(",background_color_light:").append(background_color_light ?: "null")
            .append(",AxisY_left:[").append(AxisY_left?.get(0) ?: "").append(AxisY_left?.get(1) ?: "").append("]")
            .append(",AxisY_right:[").append(AxisY_right?.get(0) ?: "").append(AxisY_right?.get(1) ?: "").append("]")
            .append(",width:").append(width ?: "null")
            .append(",height:").append(height ?: "null")
            .append(",absolute_position:[").append(absolute_position?.get(0) ?: "").append(absolute_position?.get(1) ?: "").append("]")
            .append(",showLegend:").append(showLegend ?: "null")
            .append(",showValues:").append(showValues ?: "null")
            .append(",gridLines:").append(gridLines ?: "null")
            .append(",animate:").append(animate ?: "null")
            .append(",AxisY_left_textcolor_dark:").append(AxisY_left_textcolor_dark ?: "null")
            .append(",AxisY_left_textcolor_light:").append(AxisY_left_textcolor_light ?: "null")
            .append(",AxisY_right_textcolor_dark:").append(AxisY_right_textcolor_dark ?: "null")
            .append(",AxisY_right_textcolor_light:").append(AxisY_right_textcolor_light ?: "null")
            .append(",AxisX_textcolor_dark:").append(AxisX_textcolor_dark ?: "null")
            .append(",AxisX_textcolor_light:").append(AxisX_textcolor_light ?: "null")
        // Each parameter is followed by a comma, so two parameters give "[a,b,]". A null list
        // gives "[]".
        sb.append(",parameters:[")
        parameters?.forEach {
            sb.append(it.toString()).append(",")
        }
        sb.append("]")
        return sb.toString()
    }
}
