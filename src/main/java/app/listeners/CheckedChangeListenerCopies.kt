package app.listeners

import android.widget.CompoundButton
import app.vitals.row.CallbackDispatcher
import com.google.android.material.chip.Chip

/**
 * Material's chip close-icon touch helper step, in the form that [CheckedChangeListener] held it
 * for kind 0; nothing calls it.
 */
class CheckedChangeListenerCopies(private val target: Any) {
    fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val chip = target as Chip
        val closeIconTouchListener: com.google.android.material.internal.g? = chip.k

        closeIconTouchListener?.let {
            val wrappee = (it as CallbackDispatcher).target
            val chipTouchHelper = wrappee as com.google.android.material.internal.a_2
            // The helper's e() runs only when the call picked by isChecked returns true.
            if (if(isChecked) chipTouchHelper.a(chip) else chipTouchHelper.f(chip, chipTouchHelper.e)) {
                chipTouchHelper.e()
            }
        }

        // The chip's own listener in j is notified after the helper handling, whether or
        // not k is set.
        val wrappee = chip.j
        wrappee?.onCheckedChanged(buttonView, isChecked)
        return
    }
}
