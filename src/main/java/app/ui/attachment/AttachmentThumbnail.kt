/*
 * Inflates the attachment thumbnail layout into itself and keeps references to its container,
 * image, label and lock overlay. Taps on the image go to a ClickDispatcher that targets this
 * thumbnail. Nothing here assigns attachment, listener or duhMode. Because attachment is lateinit,
 * reading it before it is set throws.
 */
package app.ui.attachment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.diary.model2.DiaryMedia
import app.online.dialog.ClickDispatcher
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.IGenericClickListener

class AttachmentThumbnail(context: Context) : FrameLayout(context) {
    val logTag: String = AttachmentThumbnail::class.java.getSimpleName()
    lateinit var attachment: DiaryMedia
    var container: View
    var duhMode: Boolean = false
    var imgView: ImageView
    var labelView: TextView
    var listener: IGenericClickListener? = null
    var overlayView: View

    init {
        LayoutInflater.from(context).inflate(R.layout.dr_note_attachment_thumbnail, this)
        container = findViewById(R.id.thumbnailContainer)
        imgView = findViewById(R.id.image)
        labelView = findViewById(R.id.label)
        overlayView = findViewById(R.id.lockerContainer)
        imgView.setOnClickListener(ClickDispatcher(this, 6))
    }
}
