/*
 * Reads a body of unknown length and reports how it ended. finishBody gets COMPLETE when a read
 * reaches the end of the stream, and TRUNCATED if close comes first. finished makes reads after
 * the end return -1 without touching the underlying source, and closed makes repeated close calls
 * do nothing.
 */
package app.stream

import buffers.ByteBuffer
import httpcore.AppContext
import httpcore.BodyEnd

class SourceWrapper(codec: StreamCodec, context: AppContext) : AbstractSource(codec, context) {
    var finished: Boolean = false

    override fun close() {
        if (this.closed) return
        if (!this.finished)
            this.finishBody(StreamCodec.TRUNCATED)
        this.closed = true
    }

    // The body has no declared length: it ends when the underlying source is exhausted.
    override fun read(byteCount: Long, sink: ByteBuffer): Long {
        if (this.closed)
            throw IllegalStateException("closed")
        if (finished)
            return -1L
        val count = super.read(byteCount, sink)
        if (count == -1L) {
            this.finished = true
            this.finishBody(BodyEnd.COMPLETE)
            return -1L
        }
        return count
    }

}
