package app.adapter

import android.view.View

import app.archive.Logger2
import app.diary.dialogs.PhraseDialogClickListener
import app.diary.dialogs.PhrasePickerDialog
import app.diary.model2.ItemEntry

/**
 * Click on one phrase row of a NoteHistoryAdapter. mode 0 picks the phrase for the note and closes
 * the picker; any other mode opens the add form with the phrase's text, to be changed and saved as a
 * new phrase. The adapter's presenter must hold the PhrasePickerDialog as its target.
 */
class ValidateCodeFragment(private val owner: NoteHistoryAdapter,
                           private val entry: ItemEntry,
                           private val mode: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        val presenter = owner.presenter ?: return
        val dialog = presenter.target as PhrasePickerDialog
        Logger2.verbose(dialog.logTag, String.format("onPhraseClick: mode=%d, phrase=%s", mode, entry))
        when (mode) {
            0 -> {
                dialog.listener?.onSuccess(entry.text)
                dialog.dismiss()
            }
            else -> {
                PhraseDialogClickListener(dialog, 3).onClick(view)
                dialog.newPhraseEditText.setText(entry.text)
            }
        }
    }
}
