/*
 * Handles every button of the audio recording dialog through one click listener whose integer
 * action picks the behavior. Each branch reads the recording folder and file name from the owning
 * AudioRecordDialog and joins them with "/" into the full file path. Play, stop and delete drive
 * the audio player, the file on disk and which buttons are visible. Cancel and confirm report a
 * result to the dialog's progress listener and then dismiss the dialog. Confirm succeeds only when
 * playbackPosition is above zero and the file exists.
 */
package app.dataset.details

import com.dorsaza.app.digistatmobile.R
import android.view.View
import app.archive.Logger2
import types.MediaType
import app.ui.util2.FileUtils
import files.ValidationUtils
import app.vitals.row.CallbackDispatcher
import com.dorsaza.commonlib.exception.UMSError

/**
 * action selects the behavior: 0 plays, 1 stops, 2 deletes the recording, 3 cancels, and any other
 * value confirms.
 */
class AudioButtonClickListener(val owner: AudioRecordDialog, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val owner = owner
        when (action) {
            0 -> {
                // Playback starts only when the recorded file exists. Otherwise the click does
                // nothing at all, and the buttons keep their current state.
                if (ValidationUtils.fileExists("${owner.recordingPath}/${owner.playbackPath}")) {
                    owner.audioPlayer?.run {
                        playAudio("${owner.recordingPath}/${owner.playbackPath}", owner.audioPath)
                    }
                    // Once playback has started, the record listeners are cleared and the layout
                    // changes so that only delete, cancel, confirm and stop stay visible.
                    owner.clearRecordListeners()
                    owner.deleteButton.visibility = View.VISIBLE
                    owner.cancelButton.visibility = View.VISIBLE
                    owner.confirmButton.visibility = View.VISIBLE

                    owner.buttonRecordAudio.visibility = View.GONE
                    owner.buttonPlayAudio.visibility = View.GONE
                    owner.buttonStopAudio.visibility = View.VISIBLE
                    owner.buttonCancelRecording.visibility = View.GONE
                }
            }
            1 -> {
                owner.audioPlayer?.run {
                    stopPlayer()
                }
                owner.showRecordedControls()
            }
            2 -> {
                if (ValidationUtils.fileExists(
                        "${owner.recordingPath}/${owner.playbackPath}"
                    )
                ) {
                    // The file is deleted only if it exists, but the duration text and position
                    // reset still run in every case. playbackPosition 0 makes a later confirm take
                    // the error branch.
                    FileUtils.deleteFile(
                        owner.context,
                        "${owner.recordingPath}/${owner.playbackPath}"
                    )
                }
                owner.currentDurationText.text = owner.context.getString(R.string.diary_details_edit_audio_default_time)
                owner.playbackPosition = 0
                owner.showRecordControls()
            }
            3 -> {
                val listener = owner.progressListener
                // Cancel reports a plain UMSError to the listener, so callers see it the same way
                // as a failed confirm.
                listener?.onError(UMSError())
                owner.dismiss()
            }
            else -> {
                val listener = owner.progressListener
                val file = owner.playbackPath
                val callback = owner.domainCallback
                androidx.savedstate.SavedStateHelpers.logDebug(
                    "confirmButton: listener=%s, file=%s", 2, "p",
                    arrayOf<Any?>(listener?.let { CallbackDispatcher::class.java.simpleName } ?: "null", file)
                )
                // Playback is stopped first, so the dialog never closes while audio is still
                // playing.
                owner.audioPlayer?.run { stopPlayer() }
                try {
                    when {
                        // The order of the checks matters. A position of 0 is rejected even if the
                        // file exists, so confirming straight after a delete (action 2) gives
                        // onError.
                        owner.playbackPosition <= 0 -> {
                            Logger2.debug(
                                "p",
                                String.format(
                                    "confirmButton::ERR: audio duration is 0, invalid audio file",
                                    "${owner.recordingPath}/${owner.playbackPath}"
                                )
                            )
                            owner.progressListener?.onError(UMSError())
                            owner.dismiss()
                        }
                        ValidationUtils.fileExists("${owner.recordingPath}/${owner.playbackPath}") -> {
                            // domainCallback is filled with the full path as label, the bare file
                            // name as name and the AUDIO type. If domainCallback is null, the
                            // NullPointerException thrown here goes to the catch below and is
                            // reported as an error.
                            callback!!.label = "${owner.recordingPath}/${owner.playbackPath}"
                            callback.name = owner.playbackPath
                            callback.displayType = MediaType.AUDIO
                            owner.progressListener?.onSuccess(callback)
                            owner.dismiss()
                        }
                        else -> {
                            Logger2.debug(
                                "p",
                                String.format(
                                    "confirmButton::ERR: file not exist %s",
                                    "${owner.recordingPath}/${owner.playbackPath}"
                                )
                            )
                            owner.progressListener?.onError(UMSError())
                            owner.dismiss()
                        }
                    }
                } catch (e: Exception) {
                    androidx.savedstate.SavedStateHelpers.logDebug("confirmButton::ERR: %s", 1, "p", arrayOf<Any?>(e.message))
                    owner.progressListener?.onError(UMSError())
                    owner.dismiss()
                }
            }
        }
    }
}
