package app.share

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import app.dialog.ResultCallback
import com.dorsaza.app.digistatmobile.R

/**
 * Asks how to share the shown page: as a link or as an image. The choice goes to [callback] as
 * "SHARE_LINK" or "SHARE_IMG", and to [onShareSelected] as true for an image; then the dialog
 * closes.
 */
class ShareDialog(val activity: Activity, cancelable: Boolean = true) : Dialog(activity) {
    var callback: ResultCallback? = null
    var onShareSelected: ((Boolean) -> Unit)? = null

    init {
        setCancelable(cancelable)
        setCanceledOnTouchOutside(cancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.share_dialog_title)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.addView(choiceButton(R.string.share_as_link, false))
        root.addView(choiceButton(R.string.share_as_image, true))
        setContentView(root)
    }

    private fun choiceButton(textId: Int, shareAsImage: Boolean): Button {
        val button = Button(context)
        button.setText(textId)
        button.setOnClickListener { select(shareAsImage) }
        return button
    }

    private fun select(shareAsImage: Boolean) {
        dismiss()
        callback?.onSuccess(if (shareAsImage) "SHARE_IMG" else "SHARE_LINK")
        onShareSelected?.invoke(shareAsImage)
    }
}
