/*
 * Wraps the array of validation history items. The private no-argument constructor forces callers
 * to pass the array, which may be null.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

/*
 * DTO for the validation history response
 */
class ValidationHistoryResponseDTO private constructor() {
    var data: Array<ValidationHistoryDataItemDTO>? = null


    constructor(data: Array<ValidationHistoryDataItemDTO>?) : this() {
        this.data = data
    }

    override fun toString(): String {
        return "data:" + (data?.toString() ?: "null")
    }
}
