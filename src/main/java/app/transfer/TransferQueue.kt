/*
 * Keeps every added Order in one list and also sorts each order into at most one of three
 * sublists. The order's flags are checked in this order: expired, then ready, then RUNNING status.
 * Orders matching none of these stay only in allTransfers. The sublists go stale when an order's
 * flags change, so refreshCategories has to be called to rebuild them from allTransfers.
 */
package app.transfer

import app.cynelio.listeners2.OrderStatus
import app.label.Label
import app.model.display.Order
import core.BaseDomainItem
import core.SimpleDomainItem

class TransferQueue : BaseDomainItem {
    val logEntries: MutableList<Label> = mutableListOf<Label>()

    val allTransfers: MutableList<Order> = mutableListOf<Order>()

    val completedTransfers: MutableList<Order> = mutableListOf<Order>()

    val failedTransfers: MutableList<Order> = mutableListOf<Order>()

    val runningTransfers: MutableList<Order> = mutableListOf<Order>()

    constructor()

    constructor(create: SimpleDomainItem) {
        this.item = create
    }

    /**
     * Nothing checks for duplicates, so adding the same order twice puts it in each matching list
     * twice.
     */
    fun addTransfer(task: Order) {
        allTransfers.add(task)
        if (task.isExpired) {
            completedTransfers.add(task)
        } else if (task.isReady) {
            failedTransfers.add(task)
        } else if (task.status === OrderStatus.RUNNING) {
            runningTransfers.add(task)
        }
    }

    /**
     * Each label's text is followed by a newline, so labels "a" and "b" give "a\nb\n". With no
     * labels the result is an empty string.
     */
    val logText: String
        get() {
            val builder = StringBuilder()

            for (label in logEntries) {
                builder.append(label.text)
                builder.append('\n')
            }
            return builder.toString()
        }

    fun hasCompleted(): Boolean {
        return !completedTransfers.isEmpty()
    }

    fun hasFailed(): Boolean {
        return !failedTransfers.isEmpty()
    }

    /**
     * This applies the same precedence as addTransfer to the current state of every order in
     * allTransfers.
     */
    fun refreshCategories() {
        completedTransfers.clear()
        failedTransfers.clear()
        runningTransfers.clear()
        for (task in allTransfers) {
            if (task.isExpired) {
                completedTransfers.add(task)
            } else if (task.isReady) {
                failedTransfers.add(task)
            } else if (task.status === OrderStatus.RUNNING) {
                runningTransfers.add(task)
            }
        }
    }

    fun clearAll() {
        allTransfers.clear()
        completedTransfers.clear()
        failedTransfers.clear()
        runningTransfers.clear()
    }
}
