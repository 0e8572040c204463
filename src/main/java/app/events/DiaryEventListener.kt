package app.events

/**
 * Told when the user taps the retry button of a screen whose data could not be loaded.
 */
interface DiaryEventListener {
    fun onRetry()
}
