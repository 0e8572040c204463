/*
 * Shows a response dialog whose icon, title, detail and code views are bound in onCreateView and
 * exposed as public fields, with the loader visible from the start. The dialog is made
 * non-cancelable, so closing runs through the close button, which reports to IndexedClickListener
 * with index 10, or through DialogKeyListener with index 1, installed in onResume. onStart makes
 * the window full width with a transparent background.
 */
package identity.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.archive.Logger2
import app.ui.click.IndexedClickListener
import com.dorsaza.app.digistatmobile.R

class IdResponseDialogFragment : DialogFragment() {
    val logTag: String = IdResponseDialogFragment::class.simpleName!!

    /**
     * All five views are assigned in onCreateView, and reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialogLoader: View
    lateinit var imgResponse: ImageView
    lateinit var txtResponseTitle: TextView
    lateinit var txtResponseDetail: TextView
    lateinit var txtResponseCode: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger2.debug(logTag, "onCreateView IDDialogResponseFragment")
        val view = inflater.inflate(R.layout.dialog_id_response, container, false)

        dialogLoader = view.findViewById(R.id.dialogLoader)
        val normalWrapper = view.findViewById<View>(R.id.normalWrapper)
        // Clicks on close are passed to IndexedClickListener with index 10 together with this
        // fragment.
        val closeBtn = view.findViewById<View>(R.id.closeRespId)

        //Handlers
        closeBtn.setOnClickListener (IndexedClickListener( 10, this))

        //Views
        imgResponse = view.findViewById(R.id.imgResponse)
        txtResponseCode = view.findViewById(R.id.txtResponseCode)
        txtResponseTitle = view.findViewById(R.id.txtResponseTitle)
        txtResponseDetail = view.findViewById(R.id.txtResponseDetail)

        //Fragment Settings
        isCancelable = false

        //Render
        dialogLoader.visibility = View.VISIBLE

        return view
    }

    override fun onResume() {
        super.onResume()
        // Reinstalled on every resume, when the dialog is non-null.
        dialog!!.setOnKeyListener(DialogKeyListener(this, 1))
    }

    override fun onStart() {
        super.onStart()
        Logger2.debug(logTag, "onStart IDDialogResponseFragment")
        dialog?.window?.let {
            // Same window sizing and transparent background as the device details dialog.
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
