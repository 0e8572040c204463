package exchange

import calls.CallExchange
import okio.Buffer
import okio.ForwardingSource
import okio.Source
import java.io.IOException
import java.net.ProtocolException

/**
 * The response body of an exchange: counts the bytes read and fails when more arrive than the
 * declared length (-1 when unknown).
 */
class ResponseBodySource(
    @JvmField val exchange: CallExchange,
    delegate: Source,
    private val contentLength: Long,
    @JvmField val duplex: Boolean
) : ForwardingSource(delegate) {
    private var read = 0L

    @Throws(IOException::class)
    override fun read(sink: Buffer, byteCount: Long): Long {
        val count = super.read(sink, byteCount)
        if (count == -1L) return -1L
        read += count
        if (contentLength != -1L && read > contentLength) {
            throw ProtocolException("expected $contentLength bytes but received $read")
        }
        return count
    }
}
