package app.diary.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import app.archive.Logger2
import app.diary.model2.AudioItem
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.media.IUMSMediaPlayStatus
import com.dorsaza.commonlib.media.UMSMediaPlayer
import com.dorsaza.commonlib.ui.UMSMediaPlayerWithSB
import com.dorsaza.commonlib.ui.UMSSeekBar

/**
 * Plays the recording of a diary audio note, with play, pause, restart and 10 second skips; it is
 * closed only through its close control.
 */
class AudioPlayerDialog(activity: DRActivity, @JvmField val audioMedia: AudioItem) : Dialog(activity), IUMSMediaPlayStatus {

    private val tag = AudioPlayerDialog::class.java.simpleName

    @JvmField
    var mediaPlayer: UMSMediaPlayerWithSB? = null

    private lateinit var playButton: ImageView
    private lateinit var pauseButton: ImageView
    private lateinit var seekBar: UMSSeekBar
    private lateinit var durationText: TextView
    private lateinit var currentPosition: TextView

    init {
        setCancelable(false)
        setOwnerActivity(activity)
    }

    /** Loads the note's file into the player, making the player on first use. */
    fun loadAudio() {
        playButton.visibility = View.GONE
        pauseButton.visibility = View.GONE
        durationText.text = UMSMediaPlayer.formatTime(audioMedia.duration)
        currentPosition.text = UMSMediaPlayer.formatTime(0L)
        val player = mediaPlayer ?: UMSMediaPlayerWithSB(seekBar).also {
            it.setMediaPlayStatusListener(this)
            mediaPlayer = it
        }
        player.clear()
        player.loadFileAsync(audioMedia.filePath)
    }

    override fun onPlaybackStarted(mp: UMSMediaPlayer?, err: UMSError?) {
        showPauseButton()
    }

    override fun onPlaybackError(mp: UMSMediaPlayer?, err: UMSError?) {
        Logger2.error(tag, err?.message)
    }

    override fun onPlaybackFinished(mp: UMSMediaPlayer?, err: UMSError?) {
        showPlayButton()
    }

    override fun onMediaReady(mp: UMSMediaPlayer?, err: UMSError?) {
        playButton.visibility = View.VISIBLE
    }

    override fun onPlaybackStopped(mp: UMSMediaPlayer?, err: UMSError?) {
        showPlayButton()
    }

    override fun onPlaybackProgress(mp: UMSMediaPlayer?, msec: Int) {
        if (mp != null) {
            currentPosition.text = UMSMediaPlayer.formatTime(msec.toLong())
        }
    }

    fun showPlayButton() {
        playButton.visibility = View.VISIBLE
        pauseButton.visibility = View.GONE
    }

    fun showPauseButton() {
        playButton.visibility = View.GONE
        pauseButton.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.lib_media_audio_layout)

        playButton = findViewById(R.id.player_control_play)
        pauseButton = findViewById(R.id.player_control_pause)
        seekBar = findViewById(R.id.player_seek_bar)
        durationText = findViewById(R.id.tv_current_time)
        currentPosition = findViewById(R.id.tv_current_slide)

        findViewById<View>(R.id.close_player_layout_root).setOnClickListener(MediaPlayerClickListener(this, 0))
        playButton.setOnClickListener(MediaPlayerClickListener(this, 1))
        pauseButton.setOnClickListener(MediaPlayerClickListener(this, 2))
        findViewById<View>(R.id.player_control_restart).setOnClickListener(MediaPlayerClickListener(this, 3))
        findViewById<View>(R.id.player_control_btn014).setOnClickListener(MediaPlayerClickListener(this, 4))
        findViewById<View>(R.id.player_control_btn015).setOnClickListener(MediaPlayerClickListener(this, 5))

        playButton.visibility = View.GONE
        loadAudio()

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
