/*
 * Pairs a header with an array of data entries and prints both in toString.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class Row {
    var header: Header? = null
    var data: Array<Data>? = null

    override fun toString(): String {
        val builder = StringBuilder("header:" + (header?.toString() ?: "null") + ",data:[")
        // Each entry is followed by a comma, so the last one leaves a trailing comma before "]". A
        // null array gives "data:[]".
        data?.forEach {
            builder.append(it.toString()).append(",")
        }
        builder.append("]")
        return builder.toString()
    }
}
