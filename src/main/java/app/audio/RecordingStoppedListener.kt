package app.audio

/**
 * Told when a recording stops, with the path of the file it wrote.
 */
interface RecordingStoppedListener {
    fun onRecordingStopped(path: String?)
}
