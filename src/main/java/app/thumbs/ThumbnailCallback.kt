package app.thumbs

import android.graphics.Bitmap
import androidx.appcompat.content.res.AppCompatResources
import app.dataset.details.ImageMediaItemView
import app.dialog.ResultCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.exception.UMSError

/**
 * The retried thumbnail of an image media cell: a live bitmap is shown rounded, anything else
 * shows the error preview.
 */
class ThumbnailCallback(val kind: Int, val view: ImageMediaItemView) : ResultCallback {

    override fun onSuccess(value: Any?) {
        if (value is Bitmap && !value.isRecycled) {
            ImageMediaItemView.onBitmapLoaded(view, value)
        } else {
            view.thumbnail.setImageDrawable(AppCompatResources.getDrawable(view.context, R.drawable.img_playback_error_preview))
        }
    }

    override fun onError(error: UMSError?) {
        onSuccess(null)
    }
}
