package dispatch

import com.dorsaza.app.digistatmobile.modules.online.OLActivity

/**
 * Hands the unformatted value of a parameter to the online screen; kind 1 marks a value the server
 * left empty.
 */
class ValueDispatchRunnable(val listener: OLActivity, val value: String?, val kind: Int) : Runnable {
    override fun run() {
        listener.deliverOnline(9, null, value)
    }
}
