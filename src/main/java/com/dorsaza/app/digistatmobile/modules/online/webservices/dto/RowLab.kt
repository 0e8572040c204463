/*
 * Lab row holding a header, its data entries and a separate count.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class RowLab {
    var header: HeaderLab? = null
    var data: Array<DataLab>? = null
    var dataCount: Int?=null

    /**
     * dataCount is not printed and is never compared with the array's length.
     */
    override fun toString(): String {
        val builder = StringBuilder("header:" + (header?.toString() ?: "null") + ",data:[")
        data?.forEach {
            builder.append(it.toString()).append(",")
        }
        builder.append("]")
        return builder.toString()
    }
}
