/*
 * Grid cell that shows one dataset media item. It inflates its layout, sends picture clicks to
 * MediaGridClickListener with code 1, and starts with its loader showing. The loader hides once
 * updated media has remote info and its label passes the file-exists check, or when the upload
 * fails.
 */
package app.dataset.details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.archive.Logger2
import app.ui.util2.FileUtils
import files.ValidationUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.ui.VTDatasetMediaGridGroupUI

class MediaGridItemView(
    ui: VTDatasetMediaGridGroupUI,
    context: Context
) : MediaItemView2(ui, context) {
    val logTag = MediaGridItemView::class.java.simpleName

    val imgPictureView: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.vt_media_grid_item, this)
        imgPictureView = findViewById(R.id.media_grid_item_picture)
        val graphPath = findViewById<TextView>(R.id.media_grid_item_graph_path)

        imgPictureView.setOnClickListener(MediaGridClickListener(this, 1))

        initViews()
        showLoader()
    }

    override fun onMediaUpdated() {
        // If the media is null or has no remote info, the loader stays visible.
        val deMedia = getMedia() ?: return
        if (!deMedia.hasRemoteInfo()) return

        if (ValidationUtils.fileExists(deMedia.label)) {
            hideLoader()
        }
    }

    override fun onUploadError() {
        Logger2.warn(logTag, "onUploadError")
        // hideLoader also sets the upload button to GONE, so making it VISIBLE must come after
        // this call or the button would stay hidden.
        hideLoader()
        uploadBtn?.visibility = View.VISIBLE
    }

    override fun hideLoader() {
        super.hideLoader()
        uploadBtn?.visibility = View.GONE
    }
}
