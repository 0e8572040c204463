/*
 * Provides the abstract FrameLayout base for media grid tiles. It holds the current
 * PlaybackSession and a MediaItemListener, which starts out as the group UI. Subclasses inflate a
 * layout and then call initViews to bind the shared views by id; any view missing from the layout
 * stays null and is skipped by the null-safe calls. showLoader and hideLoader switch between the
 * loading state and the content state. setRemoteMediaInfo merges remote info into the media and
 * lets the subclass react through onMediaUpdated.
 */
package app.dataset.details

import com.dorsaza.app.digistatmobile.R
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.archive.Logger2
import app.model4.PlaybackSession
import app.model4.RemoteInfo
import com.dorsaza.app.digistatmobile.modules.vitals.ui.VTDatasetMediaGridGroupUI

abstract class MediaItemView2( ui: VTDatasetMediaGridGroupUI, context: Context): FrameLayout(context) {

    var uploadBtn: View? = null
    private var media: PlaybackSession? = null
    private val tag = MediaItemView2::class.java.simpleName
    var mediaLoader: View? = null
    var downloadError: View? = null
    var mediaContainer: View? = null
    var vtMediaListener: MediaItemListener? = null

    init {
        vtMediaListener = ui
    }

    abstract fun onMediaUpdated()
    abstract fun onUploadError()

    open fun hideLoader() {
        Logger2.verbose(tag, "hideLoader")
        mediaLoader?.run { visibility = GONE }
        downloadError?.run { visibility = GONE }
        mediaContainer?.run { visibility = VISIBLE}
        // openButton starts hidden and is shown only together with the content.
        openButton?.run { visibility = VISIBLE }
    }

    private var openButton: View? = null



    /**
     * Call this only after inflating the layout. The click codes are 0 for open, 1 for the content
     * area and 2 for upload.
     */
    fun initViews() {
        mediaContainer = findViewById(R.id.media_grid_item_holder)
        mediaLoader = findViewById(R.id.media_grid_item_loading_holder)
        openButton = findViewById(R.id.media_grid_item_open)
        uploadBtn = findViewById(R.id.media_grid_item_upload)
        downloadError = findViewById(R.id.media_grid_item_download_error)

        openButton?.setOnClickListener(MediaGridClickListener(this, 0))
        mediaContainer?.setOnClickListener(MediaGridClickListener(this, 1))
        uploadBtn?.setOnClickListener(MediaGridClickListener(this, 2))
    }

    fun showLoader() {
        Logger2.verbose(tag, "showLoader")
        mediaLoader?.run { visibility = VISIBLE }
        mediaContainer?.run { visibility = GONE }
        openButton?.run { visibility = GONE }
        uploadBtn?.run { visibility = GONE }
    }

    open fun getListener(): MediaItemListener? = vtMediaListener

    open fun setListener(listener: MediaItemListener) {
        vtMediaListener = listener
    }

    open fun getMedia(): PlaybackSession? = media

    open fun setMedia(mediaLocal: PlaybackSession) {
        media = mediaLocal
    }

    /**
     * With no media set, the remote info is dropped, but onMediaUpdated still runs.
     */
    open fun setRemoteMediaInfo(media: RemoteInfo) {
        this.media?.updateRemoteInfo(media)
        onMediaUpdated()
    }

}
