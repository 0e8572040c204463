/*
 * Records audio to a new .ogg file in the diary folder through an AudioRecorder, and the recorder
 * calls back into this dialog through the listener interfaces it implements. onCreate binds the
 * views, wires the record button and the delete, cancel and confirm buttons, creates the recorder
 * and sets its output path from a fresh UUID. Progress callbacks show the elapsed time and stop
 * recording after maxDurationSeconds. onRecordComplete turns the file into an AudioItem, hands it
 * to listener and dismisses. updateUiState switches the controls between the recording look and
 * the idle look.
 */
package app.diary.dialogs

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import app.diary.ui.RecordAudioCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.media.UMSMediaPlayer
import core.DomainItemContainer
import app.ui.util2.FileUtils
import app.archive.Logger2
import app.diary.model2.AudioItem
import app.util2.PermissionUtils
import recorder.AudioRecorder
import recorder.MediaPlayerListener
import recorder.RecordCompleteListener
import recorder.RecordErrorListener
import settings.QuareriaSettings as AppSettings
import app.voice.RecordButtonListener
import java.util.UUID

class RecordDialog
(val activity: DRActivity, domainItem: DomainItemContainer) : Dialog(activity),
    MediaPlayerListener, RecordCompleteListener, RecordErrorListener{

    lateinit var confirmButton: View
    lateinit var cancelButton: View
    lateinit var recordButton: AppCompatImageView
    lateinit var deleteButton: AppCompatImageView
    lateinit var currentDurationText: TextView
    lateinit var durationStatusText: TextView
    lateinit var viewRecordCard: View

    val TAG = RecordDialog::class.java.simpleName

    // The recording cap in seconds; onProgressChange compares it with milliseconds, and a value of
    // 0 or less turns the cap off.
    val maxDurationSeconds: Int = 60
    val retryCount: Int = 1
    var audioRecorder: AudioRecorder? = null
    var listener: RecordAudioCallback? = null
    // Set in onCreate and asserted non-null in onRecordComplete, so completion must follow
    // onCreate.
    var fileId: String? = null
    var storageDir: String? = null
    var fileName: String? = null
    var draftRecord: AudioItem? = null

    init {
        // Back presses and outside touches do not close the dialog; it has to be dismissed in
        // code, as onRecordComplete does.
        setCancelable(false)
        ownerActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE) // the dialog will have no title
        setContentView(R.layout.dialog_record) // Set up the UI
        viewRecordCard    = findViewById(R.id.recorder_card) as View
        deleteButton      = findViewById(R.id.recorderDelete) as AppCompatImageView
        confirmButton     = findViewById(R.id.recorderOk) as View
        cancelButton      = findViewById(R.id.recordCancel) as View
        recordButton      = findViewById(R.id.recorderButton) as AppCompatImageView
        currentDurationText    = findViewById(R.id.recorderDuration) as TextView
        durationStatusText     = findViewById(R.id.recorderStatus) as TextView
        Logger2.debug(TAG, String.format("onCreate"))

        draftRecord = AudioItem()

        val settings: AppSettings = AppSettings.getInstance(activity.getApplicationContext())

        // One listener object handles click, long click and touch on the record button.
        val recordButtonListener = RecordButtonListener(this)
        recordButton.setOnClickListener(recordButtonListener)
        recordButton.setOnLongClickListener(recordButtonListener)
        recordButton.setOnTouchListener(recordButtonListener)

        // Codes 0, 1 and 2 tell ButtonClickListener whether delete, cancel or confirm was pressed.
        deleteButton.setOnClickListener(ButtonClickListener(this, 0))
        cancelButton.setOnClickListener(ButtonClickListener(this, 1))
        confirmButton.setOnClickListener( ButtonClickListener(this, 2))

        // The dialog receives this recorder's completion, progress and error callbacks.
        val recorder = AudioRecorder()
        recorder.recordCompleteListener = this
        recorder.mediaPlayerListener = this
        recorder.recordErrorListener = this
        audioRecorder = recorder

        // The output path is storageDir, then a slash and "<fileId>.ogg"; onRecordComplete
        // rebuilds the same name from fileId.
        fileId = UUID.randomUUID().toString()
        fileName = String.format("%s.%s", fileId, "ogg")
        val appDir = context.getString(R.string.DIARY_FOLDER)
        storageDir = FileUtils.getAppDirectory(getContext(), appDir)
        val outputPath = storageDir
        if (audioRecorder != null)
            audioRecorder!!.setOutputPath("$outputPath/$fileName")

        currentDurationText.setText(context.getString(R.string.audio_recorder_record_button))
        // Delete stays hidden until updateUiState(false) shows it.
        deleteButton.setVisibility(View.GONE)

        val clrTransparent = Color.TRANSPARENT
        // Makes the window background transparent so only the layout's own card shape is drawn;
        // any exception is printed and ignored.
        try {
            val dialogWindow = getWindow()
            if(dialogWindow != null)
                dialogWindow.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(clrTransparent))
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    override fun onError(error: UMSError) {

    }

    // Builds the result from fileId, so its uuid and file name match the output path set in
    // onCreate; the recorder duration is truncated to Int. The dialog dismisses even when no
    // listener is set.
    override  fun onRecordComplete(mediaFilePath: String) {
        Logger2.debug(TAG, String.format("onRecordComplete: listener=%s, file=%s",
            (if (listener == null) "null" else RecordAudioCallback::class.java.simpleName), mediaFilePath))

        val item = AudioItem()
        item.uuid = fileId!!
        item.extension = "ogg"
        val duration: Int = audioRecorder!!.duration.toInt()
        item.duration = duration.toLong()
        item.filePath = mediaFilePath
        item.fileName = String.format("%s.%s", fileId, "ogg")

        val actualDuration: Long = if (audioRecorder != null) audioRecorder!!.duration.toInt().toLong() else 0
        item.duration = actualDuration

        if(listener != null)
            listener!!.onSuccess(item)
        dismiss()
    }

    override fun onProgressChange(elapsedMs: Int) {
        Logger2.debug(TAG, String.format("onMediaPlayerProgressChange: elapsedMs: %d, MaxDuration: %d",
            elapsedMs, this.maxDurationSeconds))

        // The cap is strict: with 60 seconds, 60000 ms keeps recording, while 60001 ms switches
        // the UI to idle and stops the recorder. The time text is still updated after the stop.
        if (this.maxDurationSeconds > 0) {
            if (elapsedMs > this.maxDurationSeconds * 1000) {
                androidx.savedstate.SavedStateHelpers.logWarn("onMediaPlayerProgressChange: max recording duration reached", 0, TAG,
                    arrayOf<Any?>())
                updateUiState(false)
                if (audioRecorder != null)
                    audioRecorder!!.stop()
            }
        }
        val formattedTime = UMSMediaPlayer.formatTime(elapsedMs.toLong())
        currentDurationText.setText(formattedTime)
    }

    // true hides cancel, confirm and delete with INVISIBLE, which keeps their space. false
    // restores the idle look only when RECORD_AUDIO is granted and otherwise changes nothing.
    fun updateUiState(isRecording: Boolean) {
        if (isRecording) {
            deleteButton.setVisibility(View.INVISIBLE)
            recordButton.setImageResource(R.drawable.selector_btn_microphone_on)
            durationStatusText.setText(context.getString(R.string.audio_recorder_recording))
            viewRecordCard.setBackgroundResource(R.drawable.rounded_shape_red)
            durationStatusText.setTextColor(ContextCompat.getColor(context, R.color.dark_blue))
            currentDurationText
                .setTextColor(ContextCompat.getColor(context, R.color.dark_blue))
            cancelButton.setVisibility(View.INVISIBLE)
            confirmButton.setVisibility(View.INVISIBLE)
        } else if (PermissionUtils.hasPermission(context, android.Manifest.permission.RECORD_AUDIO)) {
            recordButton.setImageResource(R.drawable.selector_btn_microphone_on)
            durationStatusText.setText(context.getString(R.string.audio_recorder_press_to_talk))
            durationStatusText.setTextColor(ContextCompat.getColor(context, R.color.dark_gray))
            currentDurationText.setTextColor(ContextCompat.getColor(context, R.color.dark_gray))
            viewRecordCard.setBackgroundResource(R.drawable.rounded_shape)
            deleteButton.setVisibility(View.VISIBLE)
            confirmButton.setVisibility(View.VISIBLE)
            cancelButton.setVisibility(View.VISIBLE)
        }
    }

    fun prepareNewRecord() {
        // Resets an existing draft in place with a fresh UUID and zero duration. Its uuid differs
        // from fileId, and the recorder's output path is left unchanged. filePath holds only the
        // directory here, unlike the full media path set in onRecordComplete.
        draftRecord?.let {
            it.duration = 0
            val uuid: String = UUID.randomUUID().toString()
            it.uuid = uuid
            it.filePath = storageDir
            it.fileName = "$uuid.ogg"
        }
        // When there was no draft, a new one is built with the same values.
        if(draftRecord == null) {
            val item = AudioItem()
            item.duration = 0
            val uuid: String = UUID.randomUUID().toString()
            item.uuid = uuid
            item.filePath = storageDir
            item.fileName = "$uuid.ogg"
            draftRecord = item
        }
    }
}
