package recorder

/**
 * Told how long a recording has been running, a few times a second.
 */
interface MediaPlayerListener {
    fun onProgressChange(elapsedMs: Int)
}
