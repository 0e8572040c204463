/*
 * Shows a title-less dialog with a transparent window background that displays a caller-supplied
 * allergy text and hands close-button clicks to a DomainClickListener built with code 4 and this
 * dialog.
 */
package app.cynelio.listeners

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import app.cynelio.domain.DomainClickListener
import app.cynelio.listeners2.AllergyDialogListener
import com.dorsaza.app.digistatmobile.R

class AllergyDialog(context: Context) : Dialog(context) {
    /**
     * Must be assigned before the dialog is first shown, because onCreate reads it and reading an
     * unassigned lateinit property throws.
     */
    lateinit var allergyText: String
    var info: AllergyDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.allergy_dialog)
        try {
            val window = window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        val closeButton = findViewById<View>(R.id.allergy_close_button)
        closeButton.setOnClickListener(DomainClickListener(4, this, closeButton))
        findViewById<TextView>(R.id.allergy_text)?.let { it.text = allergyText}
    }

}
