/*
 * Confirms or cancels the diary filter dialog. Confirm copies the typed text into the search,
 * stores filter and search for the current patient, and closes the screen. Cancel only closes it.
 */
package app.diary.ui

import android.view.View
import androidx.activity.ComponentActivity
import app.archive.Logger2
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity

class FilterDialogClickListener(
    val owner: DiaryFilterFragment,
    val type: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when(type) {
            CONFIRM -> {
                // The text field is read at click time, so typed text that was never sent is still
                // applied on confirm.
                owner.search.Text = owner.textView.text.toString()

                val message = String.format("confirmButton::onClick --- filterDTO=%s, searchDTO=%s", owner.filter, owner.search)
                Logger2.verbose(owner.logTag5, message)

                val activity1 = owner.diaryActivity as? DRActivity
                if (activity1 != null) {
                    // Throws if patient is null.
                    val item = owner.patient!!
                    val filter = owner.filter
                    val search = owner.search

                    // Entries are keyed by patientId, so a later confirm for the same patient
                    // replaces its earlier filter and search.
                    activity1.fileHelper.apply {
                        filterByPatient[item.patientId] = filter
                        searchByPatient[item.patientId] = search
                    }

                    activity1.hideKeyboard()
                    activity1.onBackPressedDispatcher.onBackPressed()
                }
            }
            else -> {
                val message = String.format("cancelButton::onClick")
                Logger2.verbose(owner.logTag5, message)

                // Every type other than CONFIRM lands here. Nothing is saved, and if there is no
                // activity the click ends.
                val activity1 = owner.diaryActivity as? ComponentActivity
                if (activity1 == null) return
                activity1.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }

    companion object {
        const val CONFIRM = 0
    }
}
