/*
 * Drives hold-to-record voice capture from a button: a long press starts a recording and a
 * VoiceRecordTimer, and the recording stops when the button is released, the finger is dragged
 * outside it, or the gesture is cancelled. The mode fixed at construction sets the target type for
 * every handler. Mode 0 expects a CallbackHandler whose owner is a MediaRowView, and any other
 * mode expects an AudioRecordDialog. isPressed links the calls: onLongClick sets it only after
 * recording has started, and onClick and onTouch call handleStopRecording only while it is true,
 * then clear it. The timer field holds the running VoiceRecordTimer until handleStopRecording
 * cancels and clears it.
 */
package app.recording

import android.content.Context
import android.graphics.Rect
import android.media.MediaRecorder
import android.os.Build
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.content.model.MediaItem
import app.dataset.details.AudioRecordDialog
import app.ui.rows.MediaRowView
import app.ui.util2.FileUtils
import app.util2.PermissionUtils
import app.util3.AppUtils
import app.vitals.row.CallbackHandler
import app.vitals.row.CallbackDispatcher
import ui.menu.MenuEntry
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity
import com.dorsaza.commonlib.exception.UMSError
import java.util.UUID
import common.ToastUtils

class RecordTouchListener(val mode: Int) : View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    /**
     * True only between a successful start in onLongClick and the next stop. It guards the stop
     * calls in onClick and onTouch, so a tap or drag with no running recording does nothing.
     */
    @JvmField var isPressed = false
    /**
     * handleStopRecording casts this back to VoiceRecordTimer, so only that type may be stored
     * here.
     */
    @JvmField var timer: CountDownTimer? = null
    /**
     * Button bounds in the parent's coordinates. They are captured on ACTION_DOWN, cleared on
     * ACTION_UP and ACTION_CANCEL, and tested against the finger on ACTION_MOVE.
     */
    var touchBounds: Rect? = null
    /**
     * Cast to CallbackHandler in mode 0 and to AudioRecordDialog otherwise. A null or wrongly
     * typed value makes that cast throw in the first callback that runs.
     */
    @JvmField var target: Any? = null

    /**
     * Ends the active recording for the current mode and stops its timer, but leaves isPressed
     * alone, since every caller clears it. In mode 0 the finished file is also added to the row
     * twice: once as a MenuEntry for the visible list and once as a MediaItem for the parameter.
     */
    fun handleStopRecording() {
        when (mode) {
            0 -> {
                Logger2.debug("b", "handle_stop_recording")
                val vSComposed = target as CallbackHandler
                Logger2.verbose("a", "onStopRecording")
                val mediaView = vSComposed.owner as MediaRowView
                mediaView.mediaPlayerCallback.stopRecording()
                val mediaItem = MenuEntry()
                mediaItem.mediaId = mediaView.mediaId
                mediaItem.filename = mediaView.mediaFileName
                // The root path is the app directory for the video media type string. The duration
                // text is measured from the file at getPath() after stopRecording has been called
                // above.
                mediaItem.rootPath = FileUtils.getAppDirectory(mediaView.controller.getHostContext(), mediaView.controller.getHostContext().getString(R.string.media_type_video))
                mediaItem.timeText = AppUtils.formatDuration(AppUtils.getVideoDurationSeconds(mediaView.controller.getHostContext(), mediaItem.getPath()))
                // Type 3 matches the voice-recording media type set when
                // recording started.
                mediaItem.mediaType = 3
                mediaItem.loadIconResource(mediaView.controller.getHostContext(), R.drawable.media_audio_draw)
                mediaView.items.add(mediaItem)
                // A second, model-side record of the same file, built from the same id and file
                // name and flagged as added.
                val vMediaItem = MediaItem(3)
                vMediaItem.mediaId=mediaView.mediaId
                vMediaItem.filename=mediaView.mediaFileName
                vMediaItem.added = true
                // The new file joins the parameter's media list, and the adapter is refreshed
                // after the list has gained the entry.
                mediaView.parameter.addMediaItem(vMediaItem)
                mediaView.imageAdapter.notifyDataSetChanged()
                // cancel() stops the ticks, and a cancelled CountDownTimer never calls onFinish by
                // itself, so it is invoked here explicitly. The field is then nulled, so a second
                // stop finds no timer and only logs a warning.
                if (timer != null) {
                    timer!!.cancel()
                    val timer = timer as VoiceRecordTimer
                    timer.onFinish()
                    this.timer = null
                } else {
                    Logger2.warn("b", "handle_stop_recording: WARN: objTimer is null")
                }
            }
            else -> {
                Logger2.debug("b", "handle_stop_recording")
                // Dialog mode stops through the dialog's recorder object and adds no media entry;
                // the timer is handled as in mode 0.
                val queryView = target as AudioRecordDialog
                Logger2.verbose("p", "onStopRecording")
                queryView.recorder.stopRecording()
                if (timer != null) {
                    timer!!.cancel()
                    val timer = timer as VoiceRecordTimer
                    timer.onFinish()
                    this.timer = null
                } else {
                    Logger2.warn("b", "handle_stop_recording: WARN: objTimer is null")
                }
            }
        }
    }

    /**
     * Reached when the button is released after a long press, because onLongClick returns false
     * and the view still performs its click. A plain short tap also lands here, but it finds
     * isPressed false and only resets it.
     */
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                Logger2.debug("b", "onClick: is pressed: " + isPressed )
                if (isPressed) {
                    handleStopRecording()
                }
                isPressed = false
            }
            else -> {
                SavedStateHelpers.logDebug("onClick: is pressed: %s", 1, "b", arrayOf<Any>(isPressed))
                if (isPressed) {
                    handleStopRecording()
                }
                isPressed = false
            }
        }
    }

    /**
     * Starts recording only when the record-audio permission is held; otherwise it shows an error
     * toast and leaves isPressed false. Returning false leaves the long press unconsumed, so the
     * release that follows still triggers onClick, which stops the recording.
     */
    override fun onLongClick(view: View): Boolean {
        when (mode) {
            0 -> {
                Logger2.debug("b", "onLongClick")
                if (!PermissionUtils.hasPermission(view.context, "android.permission.RECORD_AUDIO")) {
                    Logger2.warn("b", "onLongClick: WARN: record audio permission not granted")
                    val vSComposed = target as CallbackHandler
                    val error = UMSError("MISSING_AUDIO_PERMISSION")
                    Logger2.warn("a", String.format("onError: %s", error))
                    // The toast needs the hosting VSActivity, which is reached through the row's
                    // controller.
                    val activity: VSActivity = (vSComposed.owner as MediaRowView).controller.getVSActivity()
                    val string = (vSComposed.owner as MediaRowView).controller.getHostContext().getString(R.string.media_error_audio_permission_missing)
                    ToastUtils.showToast(activity, string)
                } else {
                    val vSComposed = target as CallbackHandler
                    Logger2.verbose("a", "onStartRecording")
                    val mediaView = vSComposed.owner as MediaRowView
                    mediaView.generateMediaFileInfo(3 /*voice recording*/)
                    // The output path joins labelDefault and mediaFileName with a slash after
                    // generateMediaFileInfo has run; a label "dir" and name "x" give "dir/x".
                    val fullPath = "${mediaView.labelDefault}/${mediaView.mediaFileName}"
                    val dispatcher = CallbackDispatcher(12, vSComposed)
                    if (!mediaView.mediaPlayerCallback.startRecording(fullPath, dispatcher)) {
                        Logger2.warn("a", "startRecording: WARN: failed!")
                        // On a failed start the row's vsComposed listener is marked not pressed,
                        // and no timer is created.
                        mediaView.vsComposed.isPressed = false
                    } else {
                        val touchListener = mediaView.vsComposed
                        Logger2.warn("b", "start_timer")
                        // The timer is stored on the row's vsComposed listener, while isPressed is
                        // set on this listener, and only after the start succeeded.
                        val timer = VoiceRecordTimer(0, touchListener)
                        touchListener.timer = timer
                        timer.start()
                        isPressed = true
                    }
                }
            }
            else -> {
                Logger2.debug("b", "onLongClick")
                val hasAudioPermission = PermissionUtils.hasPermission(view.context, "android.permission.RECORD_AUDIO")
                val recordDialog = target as AudioRecordDialog
                val context: Context = recordDialog.activity
                if (!hasAudioPermission) {
                    Logger2.warn("b", "onLongClick: WARN: record audio permission not granted")
                    Logger2.warn("p", String.format("onError: %s", UMSError("MISSING_AUDIO_PERMISSION")))
                    ToastUtils.showToast(context, "MISSING_AUDIO_PERMISSION")
                } else {
                    Logger2.verbose("p", "onStartRecording")
                    // Each recording gets a fresh random UUID as its base name, stored in the
                    // dialog together with the app directory for the audio media type.
                    recordDialog.audioPath = UUID.randomUUID().toString()
                    recordDialog.recordingPath = FileUtils.getAppDirectory(recordDialog.context, recordDialog.context.getString(R.string.media_type_audio))
                    // From API 29 an .ogg file is recorded directly with a MediaRecorder here;
                    // older versions get an .aac name and go through the dialog's recorder object.
                    // For a UUID u and directory d, the file is d/u.ogg or d/u.aac.
                    if (Build.VERSION.SDK_INT >= 29) {
                        recordDialog.playbackPath = String.format("%s.%s", recordDialog.audioPath, "ogg")
                        val filePath = String.format("%s/%s", recordDialog.recordingPath, recordDialog.playbackPath)
                        var success = false
                        if (Build.VERSION.SDK_INT >= 29) {
                            // Settings follow the order MediaRecorder requires: source, then
                            // output format, then encoder and its parameters, then output file,
                            // all before prepare() and start().
                            val recorder = MediaRecorder()
                            recorder.setAudioSource(1)
                            recorder.setOutputFormat(11)
                            recorder.setAudioEncoder(7)
                            recorder.setAudioSamplingRate(44100)
                            recorder.setAudioEncodingBitRate(32000)
                            recorder.setOutputFile(filePath)
                            try {
                                recorder.prepare()
                                // If prepare() or start() throws, the recorder is released and
                                // success stays false, so the failure branch below restores the
                                // buttons. extra receives the recorder only after start() has
                                // returned.
                                val errorCallback = recordDialog.updateTask
                                recordDialog.recorder.target=errorCallback
                                recordDialog.recorder.arg=filePath
                                recorder.start()
                                recordDialog.recorder.extra = recorder
                                success = true
                            } catch (e: Exception) {
                                Logger2.error("a", "prepare() failed")
                                recorder.release()
                            }
                        }
                        // On success the record button is hidden and the cancel button shown. On
                        // failure a toast appears, the listener is marked not pressed and the
                        // buttons are put back.
                        if (success) {
                            isPressed = true
                            // The timer goes on the dialog's recordButtonListener through the
                            // one-argument constructor, which selects the dialog mode of
                            // VoiceRecordTimer.
                            val touchListener = recordDialog.recordButtonListener
                            Logger2.warn("b", "start_timer")
                            val timer = VoiceRecordTimer(touchListener)
                            touchListener.timer = timer
                            timer.start()
                            recordDialog.buttonRecordAudio.visibility = View.GONE
                            recordDialog.buttonCancelRecording.visibility = View.VISIBLE
                        } else {
                            Logger2.warn("p", "startRecording: WARN: failed!")
                            ToastUtils.showToast(context, context.getString(R.string.record_audio_failed))
                            recordDialog.recordButtonListener.isPressed = false
                            recordDialog.buttonRecordAudio.visibility = View.VISIBLE
                            recordDialog.buttonCancelRecording.visibility = View.GONE
                        }
                    } else {
                        recordDialog.playbackPath = String.format("%s.%s", recordDialog.audioPath, "aac")
                        val filePath = String.format("%s/%s", recordDialog.recordingPath, recordDialog.playbackPath)
                        val callback = recordDialog.updateTask
                        // The dialog's recorder object reports success as a boolean, and the
                        // outcome is handled as in the API 29 branch.
                        if (!recordDialog.recorder.startRecording(filePath, callback)) {
                            Logger2.warn("p", "startRecording: WARN: failed!")
                            ToastUtils.showToast(context, context.getString(R.string.record_audio_failed))
                            recordDialog.recordButtonListener.isPressed = false
                            recordDialog.buttonRecordAudio.visibility = View.VISIBLE
                            recordDialog.buttonCancelRecording.visibility = View.GONE
                        } else {
                            isPressed = true
                            val touchListener = recordDialog.recordButtonListener
                            Logger2.warn("b", "start_timer")
                            val timer = VoiceRecordTimer(touchListener)
                            touchListener.timer = timer
                            timer.start()
                            recordDialog.buttonRecordAudio.visibility = View.GONE
                            recordDialog.buttonCancelRecording.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Watches the gesture so that recording also stops when the finger leaves the button or the
     * gesture is cancelled. Returning false lets the view run its own click and long-click
     * detection on the same events.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (mode) {
            0 -> {
                Logger2.verbose("b", "onTouch: is pressed: " + isPressed + ", rect: " + touchBounds + ", event: " + event)
                if (event.action == MotionEvent.ACTION_DOWN) {
                    touchBounds = Rect(view.left, view.top, view.right, view.bottom)
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    touchBounds = null
                }
                // Event x and y are relative to the view, so adding left and top puts the point in
                // the same space as the bounds. For a button at left 100, top 200, right 300,
                // bottom 260, a move to x 250, y 10 gives 350, 210. That point lies outside,
                // because right is 300, so a running recording stops.
                if (event.action == MotionEvent.ACTION_MOVE && !touchBounds!!.contains(view.left + event.x.toInt(), view.top + event.y.toInt())) {
                    Logger2.debug("b", "onTouch:MOVE: is pressed: " + isPressed )
                    if (isPressed) {
                        handleStopRecording()
                        isPressed = false
                    }
                }
                // A cancelled gesture ends a running recording too, since no ACTION_UP and so no
                // click will follow it.
                if (event.action == MotionEvent.ACTION_CANCEL) {
                    Logger2.debug("b", "onTouch:ACTION_CANCEL: is pressed: " + isPressed )
                    touchBounds = null
                    if (isPressed) {
                        handleStopRecording()
                        isPressed = false
                    }
                }
            }
            else -> {
                // Dialog mode applies the same gesture rules and differs only in how it logs.
                Logger2.verbose("b", String.format("onTouch: is pressed: %s, rect: %s, event: %s", isPressed, touchBounds, event))
                if (event.action == MotionEvent.ACTION_DOWN) {
                    touchBounds = Rect(view.left, view.top, view.right, view.bottom)
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    touchBounds = null
                }
                if (event.action == MotionEvent.ACTION_MOVE && !touchBounds!!.contains(view.left + event.x.toInt(), view.top + event.y.toInt())) {
                    SavedStateHelpers.logDebug("onTouch:MOVE: is pressed: %s", 1, "b", arrayOf<Any>(isPressed))
                    if (isPressed) {
                        handleStopRecording()
                        isPressed = false
                    }
                }
                if (event.action == MotionEvent.ACTION_CANCEL) {
                    SavedStateHelpers.logDebug("onTouch:ACTION_CANCEL: is pressed: %s", 1, "b", arrayOf<Any>(isPressed))
                    touchBounds = null
                    if (isPressed) {
                        handleStopRecording()
                        isPressed = false
                    }
                }
            }
        }
        return false
    }
}
