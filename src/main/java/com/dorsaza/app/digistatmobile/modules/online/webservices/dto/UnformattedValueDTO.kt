package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class UnformattedValueDTO {

    constructor(dateTimeClinicalUTC: String,
                parameterID: Int,
                unitID: Int,
                driverID: String,
                queryId: Int,
                actualDeviceID: Int,
                actualDeviceChannel: String) {
        // Property initializers run before either constructor body, so these assignments replace
        // the defaults.
        this.dateTimeClinicalUTC=dateTimeClinicalUTC
        this.keyForData= KeyForDataDTO(parameterID,unitID,driverID,queryId,actualDeviceID,actualDeviceChannel)
    }

    /**
     * keyForData stays null with this constructor.
     */
    constructor(){
       this.dateTimeClinicalUTC=""
    }



    var dateTimeClinicalUTC: String = ""
    var keyForData:KeyForDataDTO ?=null
}
