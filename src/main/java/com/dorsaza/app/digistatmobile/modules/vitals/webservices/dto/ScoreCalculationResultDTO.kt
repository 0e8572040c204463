/*
 * Nullable holder for a computed score, with a description and a colour code.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class ScoreCalculationResultDTO {
    var CalculatedValue: Double? = null
    var Description: String? = null
    var ColorCode: String? = null


    override fun toString(): String {
        // CalculatedValue is a Double, so a whole score such as 3 prints as 3.0.
        return "CalculatedValue:$CalculatedValue," +
                "Description:$Description," +
                "ColorCode:$ColorCode"
    }
}
