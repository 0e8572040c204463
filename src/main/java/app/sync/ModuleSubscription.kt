package app.sync

import app.modules2.ModuleBase

/**
 * A subscription to a module's updates: the [module], the listener told of them and the items sent so far.
 */
class ModuleSubscription(val module: ModuleBase) {
    var listener: Any? = null
    val items = ArrayList<Any?>()
}
