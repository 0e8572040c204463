package dataset

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import androidx.fragment.app.Fragment

/**
 * Plays one recorded video of a dataset row over the whole screen, with the platform's media
 * controls; it starts as soon as the file is ready.
 */
class VideoViewHandler : Fragment() {
    var path: String = ""
    var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path") ?: path
            title = savedInstanceState.getString("title") ?: title
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("path", path)
        outState.putString("title", title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val videoView = VideoView(requireContext())
        videoView.setMediaController(MediaController(requireContext()))
        videoView.setVideoPath(path)
        videoView.setOnPreparedListener { it.start() }
        return videoView
    }

    override fun onResume() {
        super.onResume()
        if (title.isNotEmpty()) activity?.title = title
    }
}
