package recorder

import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.dorsaza.commonlib.exception.UMSError

/**
 * One voice recording into a file. The caller sets up and starts [recorder] and marks the
 * recording running; this object reports its progress, keeps its length across pauses and, on
 * stop, releases the recorder and hands the file on.
 */
class AudioRecorder {

    var recordCompleteListener: RecordCompleteListener? = null
    var mediaPlayerListener: MediaPlayerListener? = null
    var recordErrorListener: RecordErrorListener? = null

    lateinit var recorder: MediaRecorder

    var fileName: String = ""
        private set

    var isRecording = false
    var paused = false

    /** When the running part of the recording started, in epoch milliseconds. */
    var startTime = 0L

    /** Milliseconds recorded before the last pause. */
    private var recordedBeforePause = 0L

    /** Length of the last finished recording, in milliseconds. */
    var duration = 0L
        private set

    private val handler = Handler(Looper.getMainLooper())

    val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!isRecording) return
            mediaPlayerListener?.onProgressChange(elapsed.toInt())
            if (isRecording && !paused) handler.postDelayed(this, TICK_MS)
        }
    }

    /** Milliseconds recorded so far, pauses left out. */
    val elapsed: Long
        get() = if (isRecording && !paused) recordedBeforePause + (System.currentTimeMillis() - startTime) else recordedBeforePause

    fun setOutputPath(path: String) {
        fileName = path
    }

    fun isPaused(): Boolean = paused

    fun pause() {
        if (!isRecording || paused) return
        recorder.pause()
        recordedBeforePause = elapsed
        paused = true
        handler.removeCallbacks(tickRunnable)
    }

    /** Stops and releases the recorder; the listener gets the file when it was written. */
    fun stopRecording() {
        if (!isRecording) return
        handler.removeCallbacks(tickRunnable)
        duration = elapsed
        isRecording = false
        paused = false
        recordedBeforePause = 0L
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            recorder.release()
            recordErrorListener?.onError(UMSError(e.message ?: "recording failed"))
            return
        }
        recorder.release()
        recordCompleteListener?.onRecordComplete(fileName)
    }

    fun stop() = stopRecording()

    companion object {
        private const val TICK_MS = 250L
    }
}
