package medialist

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.fennelia.ui.DispatchListener
import app.ui.util2.CountdownTimer

/**
 * Edits the note of one media entry. The text is saved half a second after typing pauses;
 * empty text is never saved.
 */
class MediaNoteFragment : Fragment() {
    lateinit var noteInput: EditText
    /** True once the entry has a note, so a save updates it instead of creating it. */
    var editing = false
    var entryId: String = ""
    private val debouncer = CountdownTimer()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        entryId = arguments?.getString(ARG_ENTRY_ID) ?: ""
        val note = notes().getNote(entryId)
        editing = note != null
        noteInput = EditText(inflater.context)
        noteInput.setText(note ?: "")
        noteInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                debouncer.stop()
                debouncer.scheduleDelayed(500, DispatchListener(0, this@MediaNoteFragment))
            }
        })
        return noteInput
    }

    override fun onDestroyView() {
        debouncer.stop()
        super.onDestroyView()
    }

    fun notes(): MediaNotes = MediaNotes(requireContext())

    companion object {
        const val ARG_ENTRY_ID = "entryId"
    }
}
