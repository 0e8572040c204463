package audio

/**
 * Told when a player stops playing the file it was given.
 */
interface PlaybackListener {
    fun onStopped(name: String?)
}
