/*
 * Shows a dialog that plays the audio whose path or URI is media.label, using a
 * UMSMediaPlayerWithSB bound to the dialog's seek bar. onCreate binds the views, gives each
 * control a PlayerControlClickListener with a numeric code and then calls preparePlayer. The
 * player reports back through the IUMSMediaPlayStatus callbacks, which switch between the play and
 * pause buttons and update the position text. When progress reaches the track's duration, the
 * player is thrown away and rebuilt, so the same dialog can play the track again.
 */
package app.dataset.details

import com.dorsaza.app.digistatmobile.R
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import app.archive.Logger2
import app.model4.PlaybackSession
import app.util3.AppUtils
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.media.IUMSMediaPlayStatus
import com.dorsaza.commonlib.media.UMSMediaPlayer
import com.dorsaza.commonlib.ui.UMSMediaPlayerWithSB
import com.dorsaza.commonlib.ui.UMSSeekBar

class AudioPlayerDialog(activity: VTActivity, @JvmField val media: PlaybackSession) : Dialog(activity), IUMSMediaPlayStatus {

    private val tag = AudioPlayerDialog::class.java.simpleName
    /**
     * This stays null until the first preparePlayer call. It is set back to null when playback
     * reaches the end, just before a new player is built.
     */
    @JvmField var mediaPlayer: UMSMediaPlayerWithSB? = null

    init {
        // The back key and touches outside the dialog do not dismiss it.
        setCancelable(false)
        setOwnerActivity(activity)
    }

    private lateinit var playButton: ImageView
    private lateinit var pauseButton: ImageView
    private lateinit var restartButton: ImageView
    private lateinit var backwardButton: ImageView
    private lateinit var forwardButton: ImageView
    private lateinit var closeButton: View
    private lateinit var seekBar: UMSSeekBar
    private lateinit var durationText: TextView
    private lateinit var currentPosition: TextView


    /**
     * This needs the views that onCreate binds; calling it earlier throws
     * UninitializedPropertyAccessException. Both buttons are hidden until onMediaReady shows the
     * play button again. The duration text comes from the file's metadata, not from the player.
     */
    fun preparePlayer() {
        playButton.visibility = View.GONE
        pauseButton.visibility = View.GONE

        val videoDuration = AppUtils.getVideoDurationMs(context, Uri.parse(media.label))
        durationText.text = UMSMediaPlayer.formatTime(videoDuration.toLong())
        currentPosition.text = UMSMediaPlayer.formatTime(0L)
        // An existing player is cleared and reloaded, so it keeps the status listener it was given
        // when it was created.
        if (mediaPlayer != null) {
            mediaPlayer!!.clear()
            mediaPlayer!!.loadFileAsync(media.label)
            return
        }

        mediaPlayer = UMSMediaPlayerWithSB(seekBar)
        // The status listener is registered only when the player is created.
        mediaPlayer!!.setMediaPlayStatusListener(this)
        mediaPlayer!!.loadFileAsync(media.label)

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
        // Play becomes available only after the media has finished loading.
        playButton.visibility = View.VISIBLE
    }

    override fun onPlaybackStopped(mp: UMSMediaPlayer?, err: UMSError?) {
        showPlayButton()
    }

    override fun onPlaybackProgress(mp: UMSMediaPlayer?, msec: Int) {
        if (mp != null) {
            currentPosition.text = UMSMediaPlayer.formatTime(msec.toLong())

            // For example, a 5000 ms track reports msec 5000 at its end. The player is then
            // cleared, set to null and rebuilt, and the play button shows again only when
            // onMediaReady fires for the new load.
            if (msec == mp.duration) {
                // re-create media player on playback finished
                mediaPlayer?.clear()
                mediaPlayer = null
                preparePlayer()
            }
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

        closeButton = findViewById(R.id.close_player_layout_root)
        restartButton = findViewById(R.id.player_control_restart)
        backwardButton = findViewById(R.id.player_control_btn014)
        forwardButton = findViewById(R.id.player_control_btn015)
        seekBar = findViewById(R.id.player_seek_bar)

        durationText = findViewById(R.id.tv_current_time)
        currentPosition = findViewById(R.id.tv_current_slide)

        // The codes 0 to 5 tell PlayerControlClickListener which control was pressed: close, play,
        // pause, restart, backward and forward.
        closeButton.setOnClickListener(PlayerControlClickListener(this, 0))
        playButton.setOnClickListener(PlayerControlClickListener(this, 1))
        pauseButton.setOnClickListener(PlayerControlClickListener(this, 2))
        restartButton.setOnClickListener(PlayerControlClickListener(this, 3))
        backwardButton.setOnClickListener(PlayerControlClickListener(this, 4))
        forwardButton.setOnClickListener(PlayerControlClickListener(this, 5))

        // The play button stays hidden until onMediaReady, so the user cannot press play before
        // the file has loaded.
        playButton.visibility = View.GONE

        preparePlayer()

        // transparent background
        try {
            val window = window
            if (window != null) window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



}
