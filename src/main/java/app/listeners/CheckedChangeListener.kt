/*
 * Routes a switch's checked change to one of two screens chosen by kind. For 1 it toggles unit
 * assignments on a PatientsFragment and reloads its list. Otherwise it marks a DiaryNoteFragment2
 * note as draft or not validated, logs the change, refreshes the validation buttons and flags the
 * note as edited.
 */
package app.listeners

import android.widget.CompoundButton
import app.archive.Logger2
import app.diary.ui.DiaryNoteFragment2
import app.fennelia.ui.PatientsFragment
import app.vitals.row.CallbackDispatcher
import state.MediaTypeResolver

class CheckedChangeListener(private val kind: Int, private val target: Any) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The target must match kind: 1 a PatientsFragment, anything else a DiaryNoteFragment2. A
        // mismatch throws ClassCastException.
        when (kind) {
            1 -> {
                val fragment = target as PatientsFragment

                buttonView.isChecked = isChecked
                fragment.showUnitAssignments = isChecked

                fragment.refreshPatientsList()

                return
            }
            else -> {
                val fragment = target as DiaryNoteFragment2
                // A null note leaves the status unchanged, yet the log, the button refresh and the
                // edited flag still run.
                fragment.note?.status = if (isChecked) MediaTypeResolver.DRAFT else MediaTypeResolver.NOT_VALIDATED

                val draftSwitchState = isChecked
                Logger2.verbose(fragment.tag, java.lang.String.format("draftSwitch::onClick: %s, note status: %s", *arrayOf(draftSwitchState, fragment.note?.status)))

                fragment.updateValidationButtons()

                fragment.isNoteEdited = true
                return
            }
        }


    }
}
