package dispatch

import com.dorsaza.app.digistatmobile.modules.online.OLActivity

/**
 * Tells the online screen that the request [kind] (numbered as in [deliverOnline]) answered
 * without a body.
 */
class EmptyResultRunnable(val listener: OLActivity, val kind: Int) : Runnable {
    override fun run() {
        listener.deliverOnline(kind, null, null)
    }
}
