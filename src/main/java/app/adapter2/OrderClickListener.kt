/*
 * Turns a tap on an order row into one call on the owning adapter's click listener, picked by the
 * integer action code and, for code 4, by the order's own action type. Each call passes the order
 * id. When the adapter has no listener, the tap does nothing.
 */
package app.adapter2

import android.view.View
import app.cynelio.actions.NoteCollection
import app.cynelio.listeners2.ActionMode
import app.cynelio.listeners2.ActionType
import app.model.display.Order

// One listener for several order actions; actionType picks the callback to run
class OrderClickListener(val owner: OrderAdapter, val order: Order, val actionType: Int) : View.OnClickListener {

    /**
     * Uses code 4, so the callback follows the order's details: UPDATE modifies and anything else
     * executes.
     */
    constructor(order: Order, owner: OrderAdapter) : this(owner, order, 4)

    override fun onClick(view: View?) {

        // Codes 0 and 3 make the same call, as do codes 1 and 2.
        when (actionType) {
            0 -> {
                owner.clickListener?.startOrder(order.orderId, false)
            }

            1 -> {
                owner.clickListener?.cancelOrder(order.orderId, false)
            }

            2 -> {
                owner.clickListener?.cancelOrder(order.orderId, false)
            }

            3 -> {
                owner.clickListener?.startOrder(order.orderId, false)
            }

            4 -> {

                when (order.details.actionType) {
                    ActionType.UPDATE -> {
                        owner.clickListener?.modifyOrder(order.orderId, false)
                    }

                    else -> {
                        owner.clickListener?.executeOrder(order.orderId, false)
                    }
                }
            }

            5 -> {
                owner.clickListener?.modifyOrder(order.orderId, false)
            }

            6 -> {
                // Only this path builds a note collection, a new one with STOP on each tap.
                owner.clickListener?.executeBarcodeOrder(order.orderId, NoteCollection(ActionMode.STOP), false)
            }

            else -> {
                // Codes outside 0 to 6 execute the order.
                owner.clickListener?.executeOrder(order.orderId, false)
            }
        }
    }
}
