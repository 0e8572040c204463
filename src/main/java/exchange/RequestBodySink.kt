package exchange

import calls.CallExchange
import okio.Buffer
import okio.ForwardingSink
import okio.Sink
import java.io.IOException
import java.net.ProtocolException

/**
 * The request body of an exchange: counts the bytes written and, unless it is duplex, refuses more
 * than the declared length (-1 when unknown).
 */
class RequestBodySink(
    @JvmField val exchange: CallExchange,
    delegate: Sink,
    private val contentLength: Long,
    @JvmField val duplex: Boolean
) : ForwardingSink(delegate) {
    private var written = 0L
    private var closed = false

    @Throws(IOException::class)
    override fun write(source: Buffer, byteCount: Long) {
        check(!closed) { "closed" }
        if (contentLength != -1L && written + byteCount > contentLength) {
            throw ProtocolException("expected $contentLength bytes but received ${written + byteCount}")
        }
        super.write(source, byteCount)
        written += byteCount
    }

    @Throws(IOException::class)
    override fun close() {
        if (closed) return
        closed = true
        if (contentLength != -1L && written != contentLength) {
            throw ProtocolException("unexpected end of stream")
        }
        super.close()
    }
}
