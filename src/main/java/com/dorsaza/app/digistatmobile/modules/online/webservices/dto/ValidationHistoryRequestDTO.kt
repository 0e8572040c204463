package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

/*
 * DTO for the validation history request
 */
class ValidationHistoryRequestDTO() {
    var dateTimeClinicalUTC: String = ""
    var keyForData: KeyForDataDTO? = null

    /**
     * The primary constructor leaves keyForData null; only this one fills it.
     */
    constructor(
        dateTimeClinicalUTC: String,
        parameterID: Int,
        unitID: Int,
        driverID: String,
        queryId: Int,
        actualDeviceID: Int,
        actualDeviceChannel: String
    ) : this() {
        this.dateTimeClinicalUTC = dateTimeClinicalUTC
        // Arguments are positional, so this order must follow KeyForDataDTO's constructor.
        this.keyForData = KeyForDataDTO(parameterID, unitID, driverID, queryId, actualDeviceID, actualDeviceChannel)
    }
}
