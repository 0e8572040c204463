/*
 * Shows one image tile in the media grid. On construction it inflates its layout, binds the
 * thumbnail and the base views, and starts in the loading state. initView leaves the loading state
 * only for media that has remote info and a local file that exists. hideLoader then asks
 * MiscHelpers to load the image at 100x100 through a CallbackHandler. The bitmap comes back
 * through onBitmapLoaded, which rounds its corners and sets it on the thumbnail.
 */
package app.dataset.details

import com.dorsaza.app.digistatmobile.R
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.widget.ImageView
import app.archive.Logger2
import app.common.CallbackHandler
import app.dialog.ResultCallback
import com.dorsaza.commonlib.exception.UMSError
import types.MediaType
import E6.BitmapSaver
import reflection.MiscHelpers
import app.ui.util2.FileUtils
import files.ValidationUtils
import com.dorsaza.app.digistatmobile.modules.vitals.ui.VTDatasetMediaGridGroupUI

class ImageMediaItemView(ui: VTDatasetMediaGridGroupUI, context: Context) : MediaItemView2(ui, context) {

    val logTag = ImageMediaItemView::class.java.simpleName
    val thumbnail: ImageView

    private fun setRoundCornersBitmap(source: Bitmap) {
        // The radius is passed to roundCorners as 4 raw pixels and is not scaled for screen
        // density.
        val radiusInPixels = 4
        BitmapSaver.roundCorners(radiusInPixels, object : ResultCallback {
            override fun onSuccess(value: Any?) {
                // post puts the result on the view's UI-thread queue, whatever thread the callback
                // runs on.
                post {
                    thumbnail.setImageBitmap(value as Bitmap)
                }
            }

            // A rounding error is ignored, and the thumbnail keeps whatever it showed before.
            override fun onError(error: UMSError?) {}
        }, source)
    }

    override fun hideLoader() {
        super.hideLoader()

        val tag = logTag
        Logger2.verbose(tag, "setPicImage")

        val mediaSafe = getMedia()
        if (mediaSafe != null) {
            if (mediaSafe.displayType === MediaType.IMAGE) {
                // fileName starts empty, so the full label path is what gets loaded; a null label
                // becomes "".
                var fileName = ""
                if (fileName.isEmpty()) {
                    Logger2.debug(tag, "setPicImage: DEBUG: missing thumb path. Using full path..")
                    fileName = mediaSafe.label ?: ""
                }

                val itemView = this
                MiscHelpers.loadImage(fileName, 100, 100, true, CallbackHandler(itemView, fileName, mediaSafe, 17, false))
                }
            }

        // The upload button is hidden every time the content is shown. onUploadError calls this
        // method first and then shows the button again.
        uploadBtn?.run { visibility = GONE }
    }

    override fun onMediaUpdated() {
        initView()
    }

    override fun onUploadError() {
        Logger2.warn(logTag, "onUploadError")
        hideLoader()
        uploadBtn?.run { visibility = VISIBLE }
    }

    fun initView() {
        Logger2.verbose(logTag, "initView")

        val media = getMedia()
        // Media without remote info, or whose file is missing, keeps the tile in the loading
        // state.
        if (media != null && media.hasRemoteInfo()) {
            val filePath = media.label
            if (ValidationUtils.fileExists(filePath)) {
                hideLoader()
            }
        }

    }

    companion object {
        fun onBitmapLoaded(view: ImageMediaItemView, it: Bitmap) {
            view.setRoundCornersBitmap(it)
        }
    }

    init {
        // The layout must be inflated before findViewById and initViews can find the child views.
        // The thumbnail uses the same click code 1 as the container.
        LayoutInflater.from(context).inflate(R.layout.lib_diary_media_image_layout, this)
        thumbnail = findViewById(R.id.media_grid_item_image)
        thumbnail.setOnClickListener(MediaGridClickListener(this, 1))
        initViews()
        showLoader()
    }
}
