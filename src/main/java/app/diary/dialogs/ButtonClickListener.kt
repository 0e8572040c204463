package app.diary.dialogs

import android.view.View
import app.archive.Logger2
import java.io.File

/**
 * The voice recorder dialog's buttons: 0 deletes the draft recording and starts a new one, 1
 * closes the dialog, and any other value confirms, ending a running recording so that it is
 * handed on.
 */
class ButtonClickListener(
    private val dialog: RecordDialog,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        Logger2.verbose(dialog.TAG, String.format("onClick: action=%d", action))
        when (action) {
            0 -> {
                val draft = dialog.draftRecord
                val dir = draft?.filePath
                val name = draft?.fileName
                if (dir != null && name != null) {
                    File(dir, name).delete()
                }
                dialog.prepareNewRecord()
                dialog.currentDurationText.text = ""
                dialog.updateUiState(false)
            }
            1 -> dialog.dismiss()
            else -> {
                val recorder = dialog.audioRecorder
                if (recorder != null && recorder.isRecording) {
                    recorder.stopRecording()
                } else {
                    dialog.dismiss()
                }
            }
        }
    }
}
