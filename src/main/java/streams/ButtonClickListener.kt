package streams

import exchange.RequestBodySink
import exchange.ResponseBodySource

/**
 * The two streams of an open exchange, and a way to cancel it.
 */
interface ButtonClickListener {
    fun getBody(): RequestBodySink
    fun getSource(): ResponseBodySource
    fun cancel()
}
