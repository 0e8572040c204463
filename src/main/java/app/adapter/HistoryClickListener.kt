/*
 * Handles taps on one notes row, choosing the action by mode: 0 opens the note history, 1 opens
 * the note for editing, and any other value asks for a delete reason. Every mode reads
 * owner.listener at click time and treats its target as the PatientNotesFragment whose rows,
 * patient and activity it uses. The row index is fixed when the listener is made, so each mode
 * looks the row up again in the fragment's current rows.
 */
package app.adapter

import android.view.View

import app.archive.Logger2
import state.MediaTypeResolver
import app.diary.dialogs.DeleteReasonDialog
import app.diary.ui.NoteHistoryFragment
import app.diary.ui.PatientNotesFragment
import app.diary.generated.VariantHolder
import app.diary2.DismissClearer

class HistoryClickListener(private val owner: DiaryEntryAdapter,
                           private val position: Int,
                           private val mode: Int): View.OnClickListener {
    /**
     * onClick
     */
    override fun onClick(view: View) {
        when(mode) {
            0 -> {
                // With no listener the click does nothing; listener.target must be a
                // PatientNotesFragment, or the cast throws.
                val listener = owner.listener
                    ?: return
                val fragment = listener.target as PatientNotesFragment
                Logger2.verbose(fragment.logTag, "onHistory")
                val size = fragment.rows.size
                val ndx = position
                // A row removed since binding makes the index too large, and then the tap is
                // ignored.
                if (size > ndx) {
                    val selectedItem = fragment.rows[ndx]
                    val activity = fragment.diaryActivity
                        ?: return
                    // The fragment must hold a patient here, or the non-null assertion throws.
                    val diary = fragment.patient!!
                    val logTag = activity.logTag4
                    Logger2.verbose(logTag, "startNoteHistoryFragment")
                    // Without the diary module no transaction is made and the click has no effect.
                    if (activity.drModule != null) {
                        activity.syncDrawerToggle()
                        val supportFragmentManager = activity.supportFragmentManager
                        val historyFragment = NoteHistoryFragment()
                        val simpleName = NoteHistoryFragment::class.java.simpleName
                        historyFragment.patient = diary
                        historyFragment.note = selectedItem
                        // 2131296776: fragment container of the activity
                        try {
                            // commit throws IllegalStateException once the activity has saved its
                            // state. In that case a fresh transaction is committed with state
                            // loss. addToBackStack lets Back return to the notes list.
                            supportFragmentManager.beginTransaction().replace(2131296776, historyFragment, simpleName)
                                .addToBackStack(null).commit()
                        } catch (e: IllegalStateException) {
                            supportFragmentManager.beginTransaction().replace(2131296776, historyFragment, simpleName)
                                .addToBackStack(null).commitAllowingStateLoss()
                            Logger2.warn(logTag, "startNoteHistoryFragment: WARN: fragment Pages: state loss!")
                        }
                    }
                }
            }
            1 -> {
                val listener = owner.listener
                    ?: return
                val fragment = listener.target as PatientNotesFragment
                Logger2.verbose(fragment.logTag, "onEdit")
                val size = fragment.rows.size
                val ndx = position
                if (size > ndx) {
                    val selectedItem = fragment.rows[ndx]
                    val activity = fragment.diaryActivity
                        ?: return
                    val diary = fragment.patient!!
                    // Mode 1 needs no diary-module check; the activity opens the note itself.
                    activity.startNoteFragment(diary, selectedItem)
                }
            }
            else -> {
                val listener = owner.listener
                    ?: return
                val fragment = listener.target as PatientNotesFragment
                Logger2.verbose(fragment.logTag, "onDelete")

                // getOrNull gives null for an index past the end, so a stale tap does nothing.
                val selectedItem = fragment.rows.getOrNull(position)
                    ?: return
                val activity = fragment.diaryActivity
                    ?: return
                // True only for NOT_VALIDATED or VALIDATED notes; the dialog gets this as its
                // warning flag.
                val showWarning =
                    (selectedItem.status == MediaTypeResolver.NOT_VALIDATED
                        || selectedItem.status == MediaTypeResolver.VALIDATED)
                // Set as the dialog's deleteListener, carrying the fragment and the selected note.
                val callback = VariantHolder(12, fragment, selectedItem)
                Logger2.verbose(activity.logTag4, "showSelectDeleteReasonDialog")
                // Only one delete-reason dialog at a time: while activity.activeDialog is set,
                // further taps open nothing.
                if (activity.activeDialog == null) {
                    val dialog = DeleteReasonDialog(activity, showWarning)
                    dialog.deleteListener = callback
                    dialog.setOnDismissListener(DismissClearer(activity, 2))
                    dialog.show()
                    // Recorded only after show(), in the same branch that checks it.
                    activity.activeDialog = dialog
                }
            }
        }
    }
}
