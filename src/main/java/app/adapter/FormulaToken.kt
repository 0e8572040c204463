package app.adapter

import android.view.View
import app.ui.attachment.DiaryNoteHolder

/**
 * Row of the note list: a DiaryNoteHolder over the inflated note card.
 */
class FormulaToken(view: View) : NoteRowHolder(view) {
    val noteHolder = DiaryNoteHolder(view)
}
