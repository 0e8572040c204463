/*
 * Receives a reason text from a dialog and stores it in the given NoteRenderer. Mode 0 stores it
 * under note id 4 and hides viewChangeNote; any other mode stores it under id 5 and hides
 * viewExecutionNote. In both cases the id leaves editedNoteIds, and the passed view becomes
 * visible showing the text.
 */
package app.cynelio.listeners

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.collections.ViewUtils
import app.dialog.ResultCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.exception.UMSError

class ReasonCallback constructor(val owner :NoteRenderer, val view :View, val mode: Int) :ResultCallback {

	/**
	 * Failures are only logged; both branches log the same message and change no state.
	 */
	override fun onError(reason :UMSError) {
		when (mode) {
			0    -> SavedStateHelpers.logInfo("showMissingReasonDialog::onFailure: %s", 1, owner.TAG, arrayOf<Any>(reason))
			else -> SavedStateHelpers.logInfo("showMissingReasonDialog::onFailure: %s", 1, owner.TAG, arrayOf<Any>(reason))
		}
	}

	override fun onSuccess(data : Any) {
		when (mode) {
			0 -> {
				SavedStateHelpers.logInfo("showMissingReasonDialog::onSuccess: {%s} %s", 2, owner.TAG, arrayOf<Any>("viewPropertyChangeReason", data))

				// Requires viewChangeNote to have been created by a render; a null or
				// non-ViewGroup value makes this cast throw.
				val viewNote = owner.viewChangeNote as ViewGroup
				val tv = viewNote.findViewById<TextView>(R.id.tv_text_view_de)
				ViewUtils.setFormattedText(arrayOf<Any>(data), 1, "%s", tv)

				owner.editedNoteIds.remove(4)
				NoteRenderer.addNote(owner, 4, data.toString())

				viewNote.visibility = View.GONE
				view.visibility = View.VISIBLE
				view.findViewById<TextView>(R.id.tv_text_view_de).setText(data.toString())
			}
			else -> {
				Logger2.verbose(owner.TAG, String.format("showMissingReasonDialog::onSuccess: {%s} %s", "viewTimeChangeReason", data))
				NoteRenderer.addNote(owner, 5, data.toString())
				owner.editedNoteIds.remove(5)
				owner.viewExecutionNote?.visibility = View.GONE

				view.visibility = View.VISIBLE
				view.findViewById<TextView>(R.id.tv_text_view_de).setText(data.toString())
			}
		}
	}

}
