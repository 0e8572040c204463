package app.cdss.ui

import app.error.ErrorInfo

/**
 * Receives the details (names, units, types) of the rule parameters asked for from the server.
 */
interface DeviceParameterInfoCallback {

    fun onParameterInfo(error: ErrorInfo?, items: ArrayList<*>)
}
