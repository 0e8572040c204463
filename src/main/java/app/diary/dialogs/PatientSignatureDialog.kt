package app.diary.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.EditText
import app.archive.Logger2
import app.dialog.ResultCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity

/**
 * Edits the signature of a diary note. It opens on signature; confirm hands the typed text to
 * listener.onSuccess, cancel only closes the dialog.
 */
class PatientSignatureDialog(val activity: DRActivity) : Dialog(activity) {

    val tag = PatientSignatureDialog::class.java.simpleName

    var listener: ResultCallback? = null

    var signature: String = ""

    var patientOrField: Any? = null

    lateinit var signatureEditText: EditText

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(R.layout.dialog_note_signature)
        Logger2.debug(tag, "onCreate")

        signatureEditText = findViewById(R.id.signatureEditText)
        signatureEditText.setText(signature)

        findViewById<Button>(R.id.cancelButton).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.confirmButton).setOnClickListener {
            listener?.onSuccess(signatureEditText.text.toString())
            dismiss()
        }
    }
}
