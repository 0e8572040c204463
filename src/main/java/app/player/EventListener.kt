package app.player

/**
 * Told when playback of a recorded file ends, by its file tag: stopped before the end, or played
 * to the end.
 */
interface EventListener {
    fun onForcedStop(strFileTag: String)
    fun onPlayCompleted(strFileTag: String)
}
