package app.cynelio.domain

import android.view.View

/**
 * Posted on the order list once the patient's orders are loaded: the loading indicator, shown
 * since the screen was created, is hidden when the list is laid out. Every kind takes that path.
 */
class RetryAction(private val kind: Int, private val owner: OrdersFragment) : Runnable {
    override fun run() {
        owner.progressBar.visibility = View.GONE
    }
}
