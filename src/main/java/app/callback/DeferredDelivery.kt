package app.callback

/**
 * A payload held back from [source] until a later pass of the queue, then handed to [listener] as a
 * deferred delivery.
 */
class DeferredDelivery(
    @JvmField val listener: Listener?,
    @JvmField val source: Any?,
    @JvmField val payload: Any?,
) {
    fun interface Listener {
        fun deliver(source: Any?, payload: Any?, deferred: Boolean)
    }
}
