/*
 * Holds one exam result as nullable strings plus an optional array of AbgExamDTO entries. toString
 * prints every field, listing the entries inside brackets.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class ExamResultDTO {

    var code: String? = null
    var text: String? = null
    var value: String? = null
    var abgs: Array<AbgExamDTO>? = null
    var resultStatus: String? = null
    var abnormalFlags: String? = null
    var observationDateUtc: String? = null

    override fun toString(): String {

        var abgsWrapper = StringBuilder()

        // A null array prints as empty brackets. Each entry is followed by a comma, so two entries
        // a and b give "abgs:[a,b,],".
        abgs?.forEach {
            abgsWrapper.append(it.toString()).append(",")
        }

        return "code:$code," + "abgs:[" + abgsWrapper + "]," + "text:$text," + "resultStatus:$resultStatus," + "abnormalFlags:$abnormalFlags," + "observationDateUtc:$observationDateUtc," + "value:$value"

    }

}
