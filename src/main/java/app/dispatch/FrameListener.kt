package app.dispatch

/**
 * Receives the encoded frames a stream source produces.
 */
interface FrameListener {
    fun onFrame(data: ByteArray, length: Int, timestamp: Long)
}
