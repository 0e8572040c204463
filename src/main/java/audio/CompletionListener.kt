package audio

import android.media.MediaPlayer
import app.common.Bed

/**
 * Stops the holder's player once its file has played to the end.
 */
class CompletionListener(private val holder: Bed) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer?) {
        holder.stopPlayer()
    }
}
