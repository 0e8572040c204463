package app.settings

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Asks for one line of text and hands it to listener when it is submitted.
 */
class InputDialogFragment : DialogFragment() {
    lateinit var input: EditText
    var listener: ((String) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        input = EditText(requireContext())
        return AlertDialog.Builder(requireContext())
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> submit(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    fun submit(text: String) {
        listener?.invoke(text)
        dismiss()
    }
}
