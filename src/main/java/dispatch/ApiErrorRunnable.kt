package dispatch

import com.dorsaza.app.digistatmobile.modules.online.OLActivity

/**
 * Hands a failed online request to the online screen: kind 0 micro details, 1 validation history,
 * 2 unformatted value, 3 page widgets, 4 device events, 5 lab data, 6 micro data, 7 page, 8 pages.
 */
class ApiErrorRunnable(val listener: OLActivity, val error: Any?, val kind: Int) : Runnable {
    override fun run() {
        val response = when (kind) {
            0 -> 3
            1 -> 7
            2 -> 9
            3 -> 1
            4 -> 0
            5 -> 6
            6 -> 4
            7 -> 5
            else -> 8
        }
        listener.deliverOnline(response, toErrorInfo(error), null)
    }
}
