/*
 * Turns a click in an OrderDialog into a presenter call for the dialog's order, chosen by the
 * integer action code given at construction, and then dismisses the dialog. Each branch reads the
 * presenter from the dialog at click time; when it is null the call is skipped but the dialog is
 * still dismissed. Several codes lead to the same call: 3 and 6 modify, 4 and 7 run a barcode
 * order with a STOP note collection, 8 and 10 execute, and 5, 11 and any unlisted code cancel.
 */
package app.cynelio.listeners

import android.view.View
import app.archive.Logger2
import app.cynelio.domain.OrdersFragment
import app.cynelio.listeners2.ActionMode
import app.cynelio.listeners2.ActionType
import app.cynelio.actions.NoteCollection

class OrderActionListener(val dialog: OrderDialog, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // Code 0 only logs the order that the presenter finds for this order id, under the
                // fragment's log tag; the presenter's view must be an OrdersFragment or the cast
                // throws.
                val presenter = dialog.presenter
                presenter?.let {
                    val orderID = dialog.order.orderId
                    val order = it.findOrder(orderID)
                    val fragment = it.view as OrdersFragment
                    Logger2.verbose(fragment.logTag2, java.lang.String.format("onOrderInfo: orderID=%s, order=%s", orderID, order))
                }
                dialog.dismiss()
            }
            1 -> {
                val presenter = dialog.presenter
                // Code 1 modifies the order when its details mark it as an UPDATE action and
                // starts it otherwise.
                if (ActionType.UPDATE == dialog.order.details.actionType) {
                    presenter?.modifyOrder(dialog.order.orderId, true)
                } else {
                    presenter?.startOrder(dialog.order.orderId, true)
                }
                dialog.dismiss()
            }
            2 -> {
                val presenter = dialog.presenter
                presenter?.startOrder(dialog.order.orderId, true)
                dialog.dismiss()
            }
            3 -> {
                val presenter = dialog.presenter
                presenter?.modifyOrder(dialog.order.orderId, true)
                dialog.dismiss()
            }
            4 -> {
                val presenter = dialog.presenter
                presenter?.executeBarcodeOrder(dialog.order.orderId, NoteCollection(ActionMode.STOP), true)
                dialog.dismiss()
            }
            5 -> {
                val presenter = dialog.presenter
                presenter?.cancelOrder(dialog.order.orderId, true)
                dialog.dismiss()
            }
            6 -> {
                val presenter = dialog.presenter
                presenter?.modifyOrder(dialog.order.orderId, true)
                dialog.dismiss()
            }
            7 -> {
                val presenter = dialog.presenter
                presenter?.executeBarcodeOrder(dialog.order.orderId, NoteCollection(ActionMode.STOP), true)
                dialog.dismiss()
            }
            8 -> {
                val presenter = dialog.presenter
                presenter?.executeOrder(dialog.order.orderId, true)
                dialog.dismiss()
            }
            // Code 9 closes the dialog without telling the presenter.
            9 -> dialog.dismiss()
            10 -> {
                val presenter = dialog.presenter
                presenter?.executeOrder(dialog.order.orderId, true)
                dialog.dismiss()
            }
            11 -> {
                val presenter = dialog.presenter
                presenter?.cancelOrder(dialog.order.orderId, true)
                dialog.dismiss()
            }
            else -> {
                val presenter = dialog.presenter
                presenter?.cancelOrder(dialog.order.orderId, true)
                dialog.dismiss()
            }
        }
    }
}
