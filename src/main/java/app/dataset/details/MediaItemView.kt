/*
 * Shows one media item, inflating its layout into this frame and keeping references to its parts.
 * A tap on the image passes the current media, possibly null, to listener, which must be set first
 * or the !! throws. The two state methods toggle the play and stop buttons so that after either
 * call exactly one of them is visible.
 */
package app.dataset.details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.model4.PlaybackSession
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.IGenericClickListener

/**
 * context must not be null, since the !! throws otherwise.
 */
class MediaItemView(context: Context?) : FrameLayout(context!!) {
    var media: PlaybackSession? = null
    val overlay: View
    val imgView: ImageView
    val durationView: View
    val timeView: View
    val audioStop: View
    val audioPlay: View
    val badge: View
    val logTag: String = MediaItemView::class.java.simpleName
    var listener: IGenericClickListener? = null

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.vitalsigns_media_item, this)
        overlay = findViewById(R.id.overlay)
        imgView = findViewById(R.id.camera_canvas)
        timeView = findViewById(R.id.time_text)
        durationView = findViewById(R.id.duration)
        audioPlay = findViewById(R.id.btn_play)
        audioStop = findViewById(R.id.btn_stop)
        badge = findViewById(R.id.type_icon)
        imgView.setOnClickListener { v -> listener!!.onClick(media) }
    }

    fun showPlayState() {
        audioPlay.visibility = VISIBLE
        audioStop.visibility = GONE
    }

    fun showStopState() {
        audioPlay.visibility = GONE
        audioStop.visibility = VISIBLE
    }
}
