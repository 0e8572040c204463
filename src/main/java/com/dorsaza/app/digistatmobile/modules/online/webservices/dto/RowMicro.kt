/*
 * Microbiology row holding a header, data entries, a count and a nullable integer source.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class RowMicro {
    var header: HeaderMicro? = null
    var data: Array<DataMicro>? = null
    var dataCount: Int? = null
    var dataSource: Int? = null

    /**
     * dataCount and dataSource are left out of the string. Each entry gets a trailing comma, so
     * two entries print as "data:[a,b,]".
     */
    override fun toString(): String {
        val builder = StringBuilder(
            "header:" + (header?.toString() ?: "null") + ",data:["
        )
        data?.forEach {
            builder.append(it.toString()).append(",")
        }
        builder.append("]")
        return builder.toString()
    }
}
