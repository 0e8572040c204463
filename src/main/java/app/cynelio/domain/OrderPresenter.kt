package app.cynelio.domain

import app.cynelio.actions.NoteCollection
import app.cynelio.listeners2.ActionMode
import app.model.display.Order

/**
 * Turns the buttons of the order list and of the order dialog into action flows of the host
 * activity. Each call looks the order up by id among [view]'s orders and starts the action for the
 * selected patient; scanned marks an order that was identified by its barcode.
 */
class OrderPresenter(val view: OrdersFragment) {

    fun findOrder(orderId: String): Order? = synchronized(view.orders) {
        view.orders.firstOrNull { it.owner.orderId == orderId }?.owner
    }

    fun startOrder(orderId: String, scanned: Boolean) = perform(orderId, NoteCollection(ActionMode.START), scanned)

    fun modifyOrder(orderId: String, scanned: Boolean) = perform(orderId, NoteCollection(ActionMode.MODIFY), scanned)

    fun cancelOrder(orderId: String, scanned: Boolean) = perform(orderId, NoteCollection(ActionMode.CANCEL), scanned)

    fun executeOrder(orderId: String, scanned: Boolean) = perform(orderId, NoteCollection(ActionMode.EXECUTE), scanned)

    fun executeBarcodeOrder(orderId: String, action: NoteCollection, scanned: Boolean) = perform(orderId, action, scanned)

    private fun perform(orderId: String, action: NoteCollection, scanned: Boolean) {
        val order = findOrder(orderId) ?: return
        val patient = view.domainItem ?: return
        val activity = view.bmActivity ?: return
        if (scanned) {
            activity.session.orderCheckTime = System.currentTimeMillis() / 1000
        }
        activity.startActionFlow(patient, order, action)
    }
}
