/*
 * Holds a text-grid widget's settings on top of the base configuration and renders them as one
 * line, including each parameter's own text.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

/**
 * Konfiguration eines TextGrid-Widgets
 */
class WidgetConfigTextGridDTO: WidgetConfigBaseDTO() {

    var hideEmptyRows: Boolean? = null
    var parameters: List<WidgetParamDTO>? = null

    override fun toString(): String {

        val sb = StringBuilder()

        sb.append(super.toString())
        sb.append("dataSource:${dataSource ?: "null"}")
        sb.append(",hideEmptyRows:${hideEmptyRows ?: "null"}")
        sb.append(",parameters:[")
        // Each parameter is followed by a comma, so two give "[p1,p2,]", and a null or empty list
        // gives "[]".
        parameters?.forEach {
            sb.append(it.toString());
            sb.append(",");
        }
        sb.append("]");

        return sb.toString()
    }
}
