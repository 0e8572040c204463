/*
 * Drives press-and-hold voice recording for one of two hosts, a VoiceRecordFragment or a
 * RecordDialog, chosen by the constructor and stored as mode. A long press sets pressed and starts
 * or resumes recording after duration and permission checks. The click that follows when the
 * finger lifts, or a drag that leaves the button, stops recording while pressed is set. The
 * fragment path records AMR-NB files numbered per part, and the dialog path records Ogg Opus on
 * Android 10 and later, configuring the host's recorder object directly.
 */
package app.voice

import android.Manifest
import android.graphics.Rect
import android.media.MediaRecorder
import android.os.Build
import android.view.MotionEvent
import android.view.View
import com.dorsaza.app.digistatmobile.R
import app.archive.Logger2
import app.common.ConditionalContainer
import app.diary.dialogs.RecordDialog
import app.ui.showToast
import app.util2.PermissionUtils
import java.util.Locale
import java.util.UUID

internal class RecordButtonListener : View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    val target: Any
    /**
     * Set by a long press and cleared by a click or by dragging out of the button. onClick and
     * onTouch stop recording only while it is true, so a short tap just shows a hint.
     */
    var pressed: Boolean = false
    /**
     * Button rectangle in parent coordinates, captured on ACTION_DOWN and read on ACTION_MOVE.
     */
    var bounds: Rect? = null
    /**
     * 0 for a VoiceRecordFragment target and 1 for a RecordDialog; every callback casts target
     * according to it.
     */
    val mode: Int

    constructor(fragment: VoiceRecordFragment) {
        mode = 0
        target = fragment
        pressed = false
    }

    constructor(dialog: RecordDialog) {
        mode = 1
        target = dialog
    }

    override fun onClick(v: View?) {
        when(mode) {
            0 -> {
                val fragment = target as VoiceRecordFragment
                // A click that arrives while pressed is set is the finger lifting after the long
                // press that started recording.
                if (pressed) {
                    fragment.updateRecordingUi(false)
                    fragment.recordingSession.stopRecording()
                } else {
                    fragment.activity?.showToast(fragment.getString(R.string.press_and_hold_to_record))
                }
                pressed = false
            }
            1 -> {
                val dialog = target as RecordDialog
                if (pressed) {
                    dialog.updateUiState(false)
                    dialog.audioRecorder?.stopRecording()
                } else {
                    dialog.activity.showToast(dialog.activity.getString(R.string.record_dialog_press_and_hold))
                }
                pressed = false
            }
        }
    }

    override fun onLongClick(v: View?): Boolean {
        when(mode) {
            0 -> {
                pressed = true
                val fragment = target as VoiceRecordFragment
                if (fragment.recordingData.id == 0) {
                    fragment.recordingData.id = 0
                    fragment.recordingData.uuid = UUID.randomUUID().toString()
                }

                val maxDuration = fragment.maxDurationMinutes
                // elapsed is in milliseconds and the limit is in minutes: 2 minutes allow up to
                // 120000 ms. A limit of zero or less means no limit.
                if ((maxDuration > 0) && (fragment.recordingSession.elapsed.toInt() > (maxDuration * 60000))) {
                    Logger2.warn("f", "RecordButtonClickListener::onLongClick: max recording duration reached")
                    fragment.activity?.showToast(fragment.getString(R.string.max_recording_length_reached))
                } else if (PermissionUtils.hasPermission(fragment.context, Manifest.permission.RECORD_AUDIO)) {
                    val session = fragment.recordingSession
                    var started = false
                    // A new part is started only when the session is idle. Parts are numbered from
                    // one after those already in partPaths, so with two parts present and
                    // outputPath "rec" the file becomes "rec-3.amr".
                    if (!session.recording) {
                        session.fileName = String.format(Locale.getDefault(), "%s-%d.%s", session.outputPath, session.partPaths.size + 1, "amr")
                        Logger2.verbose("e", "startRecording: file name=${session.fileName}")
                        // Records AMR narrowband, mono, at 8 kHz and 12.2 kbps. Source, output
                        // format, file and encoder are set in the order MediaRecorder requires
                        // before prepare().
                        session.recorder = MediaRecorder()
                        session.recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                        session.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
                        session.recorder.setOutputFile(session.fileName)
                        session.recorder.setAudioChannels(1)
                        session.recorder.setAudioSamplingRate(8000)
                        session.recorder.setAudioEncodingBitRate(12200)
                        session.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                        // recording and startTime are set only after start() succeeds, and
                        // progressRunnable runs once right away. On failure the recorder is
                        // released and started stays false, which leads to the failure toast.
                        try {
                            session.recorder.prepare()
                            session.recorder.start()
                            session.recording = true
                            session.startTime = System.currentTimeMillis()
                            session.progressRunnable.run()
                            started = true
                        } catch (e: Exception) {
                            Logger2.error("e", "prepare() failed")
                            session.recorder.release()
                        }
                    } else {
                        ConditionalContainer.logWarn("startRecording: WARN: already recording! file name=", session.fileName, "e")
                    }

                    if (started) {
                        fragment.updateRecordingUi(true)
                    } else {
                        fragment.activity!!.showToast(fragment.getString(R.string.recording_has_failed))
                    }
                } else {
                    fragment.activity!!.showToast(fragment.getString(R.string.approve_voice_recording))
                }
            }
            1 -> {
                pressed = true
                val dialog = target as RecordDialog

                // Initialize data
                dialog.draftRecord?.run {
                    if (this.duration < 0L) {
                        dialog.prepareNewRecord()
                    }
                }?: run {
                    dialog.prepareNewRecord()
                }

                // The checks run in order: missing recorder, then duration limit, then microphone
                // permission. Only the first one that fails produces a message.
                val rec = dialog.audioRecorder
                if (rec == null) {
                    dialog.activity.showToast(dialog.context.getString(R.string.recording_has_failed))
                } else if ((dialog.retryCount > 0) && (rec.elapsed.toInt() > dialog.maxDurationSeconds * 1000)) {
                    val msg = "onStartRecording: max recording duration reached"
                    Logger2.warn(dialog.TAG, msg)
                    dialog.activity.showToast(dialog.activity.getString(R.string.record_dialog_max_length_reached))
                } else if (PermissionUtils.hasPermission(dialog.context, Manifest.permission.RECORD_AUDIO)) {
                    var started = false
                    // OGG output with the OPUS encoder needs Android 10, so older versions log an
                    // error and fall through to the failure toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Proceeds when idle or paused: an idle recorder gets a new MediaRecorder
                        // and a paused one is resumed. A recorder that is recording and not paused
                        // only logs a warning.
                        if (!rec.isRecording || rec.isPaused()) {
                            if (!rec.isPaused()) {
                                Logger2.verbose("f", "startRecording: file name=${rec.fileName}")
                                // Records Ogg Opus, mono, at 44.1 kHz and 32 kbps. The recorder's
                                // state flags change only after start() succeeds.
                                rec.recorder = MediaRecorder()
                                rec.recorder.apply {
                                    setAudioSource(MediaRecorder.AudioSource.MIC)
                                    setOutputFormat(MediaRecorder.OutputFormat.OGG)
                                    setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                                    setAudioChannels(1)
                                    setAudioSamplingRate(44100)
                                    setAudioEncodingBitRate(32000)
                                    setOutputFile(rec.fileName)
                                    try {
                                        prepare()
                                        start()
                                        rec.isRecording = true
                                        rec.paused = false
                                        rec.startTime = System.currentTimeMillis()
                                        rec.tickRunnable.run() // Run immediately
                                        started = true
                                    } catch (e: Exception) {
                                        Logger2.error("f", "prepare() failed")
                                        release()
                                    }
                                }
                            } else {
                                try {
                                    // Resuming sets startTime to the moment of the resume. A
                                    // failed resume leaves started false, which shows the failure
                                    // toast.
                                    rec.recorder.resume()
                                    rec.startTime = System.currentTimeMillis()
                                    rec.paused = false
                                    started = true
                                } catch (e: Exception) {
                                    Logger2.error("f", "resume() failed")
                                }
                            }
                        } else {
                            ConditionalContainer.logWarn("startRecording: WARN: already recording! file name=", rec.fileName, "f")
                        }
                    } else {
                        Logger2.error("f", "startRecording: Minimum Android 10 is required")
                    }

                    if (started) {
                        dialog.updateUiState(true)
                    } else {
                        dialog.activity.showToast(dialog.context.getString(R.string.recording_has_failed))
                    }
                } else {
                    dialog.activity.showToast(dialog.context.getString(R.string.approve_voice_recording))
                }
            }
        }
        // Returning false leaves the long press unconsumed, so Android still delivers onClick when
        // the finger lifts, and that click stops the recording.
        return false
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when(mode) {
            0 -> {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    bounds = Rect(v.left, v.top, v.right, v.bottom)
                }
                // event.x is relative to the view, so adding v.left converts it to the parent
                // coordinates used by bounds. With left 100 and right 300, a move to event.x 250
                // tests 350, falls outside, and stops recording.
                if (event.action == MotionEvent.ACTION_MOVE && !bounds!!.contains(v.left + event.x.toInt(), v.top + event.y.toInt())) {
                    if (pressed) {
                        val fragment = target as VoiceRecordFragment
                        fragment.updateRecordingUi(false)
                        fragment.recordingSession.stopRecording()
                        pressed = false
                    }
                }
            }
            1 -> {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    bounds = Rect(v.left, v.top, v.right, v.bottom)
                }
                if (event.action == MotionEvent.ACTION_MOVE && !bounds!!.contains(v.left + event.x.toInt(), v.top + event.y.toInt())) {
                    if (pressed) {
                        val dialog = target as RecordDialog
                        dialog.updateUiState(false)
                        dialog.audioRecorder?.stopRecording()
                        pressed = false
                    }
                }
            }
        }
        // Returning false lets the view keep handling the touch, which its long-click and click
        // detection depend on.
        return false
    }
}
