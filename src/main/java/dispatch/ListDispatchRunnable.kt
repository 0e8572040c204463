package dispatch

import com.dorsaza.app.digistatmobile.modules.online.OLActivity

/**
 * Hands a mapped list to the online screen: kind 0 page widgets, 1 validation history, 2 pages,
 * 3 device events, 4 lab data, 5 micro data.
 */
class ListDispatchRunnable(val listener: OLActivity, val items: ArrayList<*>?, val kind: Int) : Runnable {
    override fun run() {
        val response = when (kind) {
            0 -> 1
            1 -> 7
            2 -> 8
            3 -> 0
            4 -> 6
            else -> 4
        }
        listener.deliverOnline(response, null, items)
    }
}
