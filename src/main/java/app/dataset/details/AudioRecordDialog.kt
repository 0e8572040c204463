/*
 * Builds a dialog, attached to the given activity, for recording an audio clip and playing it
 * back; the back key cannot cancel it. onCreate inflates the layout, looks up each control and
 * wires it to a listener. The record button shares one RecordTouchListener for click, long-click
 * and touch, while the other buttons each get an AudioButtonClickListener told apart by an integer
 * code. showRecordControls and showRecordedControls switch between the pre-recording and
 * post-recording control sets. The lateinit views and listeners are only assigned in onCreate, so
 * neither method may run before it.
 */
package app.dataset.details

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.archive.Logger2
import app.common.CallbackHandler
import app.common.Bed as TaskHandler
import app.model4.PlaybackSession
import app.recording.RecordTouchListener
import app.vitals.datasets.DelegatingCallback
import app.vitals.row.CallbackDispatcher
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import core.DomainItemContainer

class AudioRecordDialog(
    val activity: VTActivity, val domainCallback: PlaybackSession?,
    domainItem: DomainItemContainer

) : Dialog(activity) {
    lateinit var progressListener: CallbackDispatcher
    /**
     * Assigned in onCreate with this dialog as its target; keeping the one instance lets
     * showRecordControls reattach the same listener after clearRecordListeners removed it.
     */
    lateinit var recordButtonListener: RecordTouchListener

    val recorder: CallbackHandler = CallbackHandler()
    var audioPath = ""
    var recordingPath: String = ""
    var playbackPath: String = ""
    lateinit var buttonRecordAudio: View
    lateinit var deleteButton: AppCompatImageView
    lateinit var cancelButton: View
    lateinit var confirmButton: View
    lateinit var buttonCancelRecording: View
    lateinit var currentDurationText: TextView
    var playbackPosition: Long = 0
    lateinit var buttonPlayAudio: View
    lateinit var buttonStopAudio: View
    lateinit var audioPlayer: TaskHandler
    /**
     * Created at construction time with this dialog, unlike audioPlayer, which only exists once
     * onCreate has run.
     */
    val updateTask: app.vitals.datasets.CallbackHandler = app.vitals.datasets.CallbackHandler(12, this)

    init {
        // With cancelable false the back key does not dismiss the dialog, so it closes only
        // through code.
        setCancelable(false)
        setOwnerActivity(activity)
    }

    /**
     * Detaches the record listeners first, so the record button stays inert until
     * showRecordControls wires them again.
     */
    fun showRecordedControls() {
        clearRecordListeners()
        deleteButton.visibility = View.VISIBLE
        cancelButton.visibility = View.VISIBLE
        confirmButton.visibility = View.VISIBLE
        buttonRecordAudio.visibility = View.GONE
        this.buttonPlayAudio.visibility = View.VISIBLE
        buttonStopAudio.visibility = View.GONE
        buttonCancelRecording.visibility = View.GONE
    }

    /**
     * Clears before reattaching, so the record button ends up with exactly one set of listeners
     * whatever state came before; confirm is visible in both control sets.
     */
    fun showRecordControls() {
        clearRecordListeners()
        buttonRecordAudio.setOnClickListener(this.recordButtonListener)
        buttonRecordAudio.setOnLongClickListener(this.recordButtonListener)
        buttonRecordAudio.setOnTouchListener(this.recordButtonListener)
        deleteButton.visibility = View.GONE
        cancelButton.visibility = View.GONE
        confirmButton.visibility = View.VISIBLE
        buttonRecordAudio.visibility = View.VISIBLE
        this.buttonPlayAudio.visibility = View.GONE
        buttonStopAudio.visibility = View.GONE
        buttonCancelRecording.visibility = View.GONE
    }


    fun clearRecordListeners() {
        Logger2.verbose("p", "removeActionButtonListener")
        buttonRecordAudio.setOnClickListener(null)
        buttonRecordAudio.setOnLongClickListener(null)
        buttonRecordAudio.setOnTouchListener(null)
    }

    /**
     * The record button gets a raw touch listener, which the lint check flags when performClick is
     * not handled here.
     */
    @SuppressLint("ClickableViewAccessibility")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because the platform rejects window feature requests
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_audio_recording_pre_rec)
        findViewById<View>(R.id.phase_indicator_container)
        deleteButton = findViewById(R.id.deleteLayout)
        confirmButton = findViewById(R.id.confirmButton)
        cancelButton = findViewById(R.id.cancelButton)
        buttonRecordAudio = findViewById(R.id.playLayout)
        this.buttonPlayAudio = findViewById(R.id.confirmLayout)
        buttonStopAudio = findViewById(R.id.stopLayout)
        buttonCancelRecording = findViewById(R.id.cancelRecordingLayout)
        currentDurationText = findViewById(R.id.tv_audio_duration_info)
        val txViewScoreDescription = findViewById<TextView>(R.id.tv_score_description)
        Logger2.debug("p", String.format("onCreate"))
        recordButtonListener = RecordTouchListener(1).apply {
            target = this@AudioRecordDialog
        }
        // Each button gets its own listener instance, and the integer code tells the listener
        // which button was pressed.
        buttonPlayAudio.setOnClickListener(AudioButtonClickListener(this, 0))
        buttonStopAudio.setOnClickListener(AudioButtonClickListener(this, 1))
        buttonRecordAudio.setOnClickListener(this.recordButtonListener)
        buttonRecordAudio.setOnLongClickListener(this.recordButtonListener)
        buttonRecordAudio.setOnTouchListener(this.recordButtonListener)
        deleteButton.setOnClickListener(AudioButtonClickListener(this, 2))
        cancelButton.setOnClickListener(AudioButtonClickListener(this, 3))
        confirmButton.setOnClickListener(AudioButtonClickListener(this, 4))

        // Resets the shown duration and the playback position each time the dialog is created.
        currentDurationText.text = context.getString(R.string.placeholder_00m_00s)
        playbackPosition = 0
        // Starts in the pre-recording state; this call clears and reattaches the record listeners
        // set just above.
        showRecordControls()
        Logger2.debug("p", "setup_media_player")
        // Created only after every view is bound, with a DelegatingCallback that points back at
        // this dialog.
        audioPlayer = TaskHandler(DelegatingCallback(13, this))
        try {
            // window can be null, hence the safe call; a transparent background lets the layout's
            // own shape show. A failure here only prints the stack trace.
            val win = window
            win?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        const val IDLE_STATE = 0
    }
}
