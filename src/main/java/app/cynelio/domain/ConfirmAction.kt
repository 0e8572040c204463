package app.cynelio.domain

import android.view.View

/**
 * Runs when the allergy warning of the order detail screen is confirmed: the warning card is shown
 * above the order's actions, which stay available. Every kind takes the same path.
 */
class ConfirmAction(private val owner: OrderDetailFragment, private val kind: Int) : () -> Unit {
    override fun invoke() {
        owner.warningLayout?.visibility = View.VISIBLE
    }
}
