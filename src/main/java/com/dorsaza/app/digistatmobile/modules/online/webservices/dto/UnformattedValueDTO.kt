/*
 * Holds a clinical timestamp and the key naming the parameter, unit, driver, query and device
 * channel a raw value belongs to.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class UnformattedValueDTO() {

    constructor(dateTimeClinicalUTC: String,
                parameterID: Int,
                unitID: Int,
                driverID: String,
                queryId: Int,
                actualDeviceID: Int,
                actualDeviceChannel: String) : this() {
        this.dateTimeClinicalUTC=dateTimeClinicalUTC
        // The last six arguments are passed to KeyForDataDTO by position, so reordering either
        // parameter list changes which value lands in which field.
        this.keyForData= KeyForDataDTO(parameterID,unitID,driverID,queryId,actualDeviceID,actualDeviceChannel)
    }



    /**
     * Property initializers run as part of the primary constructor, before the secondary
     * constructor's body, so this empty default is overwritten there.
     */
    var dateTimeClinicalUTC: String = ""
    /** Stays null with the primary constructor. */
    var keyForData:KeyForDataDTO ?=null
}
