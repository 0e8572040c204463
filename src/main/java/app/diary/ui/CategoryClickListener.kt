/*
 * Handles clicks on the diary filter's category chips and the clear-all control, and prepares the
 * filter screen once its layout is ready. Clicks edit owner.filter.categories and the clear
 * button's pressed state. onLayoutReady binds the search field and adds metadata-driven filter
 * buttons.
 */
package app.diary.ui

import android.widget.TextView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.diary.dialogs.ChipView as DRTypeView
import app.diary.model2.ColorTag as DRNoteCategory
import app.ui.util2.LayoutCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.commonlib.IGenericClickListener

/**
 * type selects the role: ALL_CATEGORY clears every selection, and any other value treats the
 * clicked view as a category chip.
 */
class CategoryClickListener(
    val owner: DiaryFilterFragment,
    val type: Int,
) : LayoutCallback, IGenericClickListener {
    override fun onClick(p0: Any?) {
        when(type) {
            ALL_CATEGORY -> {
                Logger2.verbose(owner.logTag5, String.format("selectAllCategory button OnClick: "))
                owner.unselectAllCategories()
            }
            else -> {
                val view = p0 as DRTypeView
                val category = view.boundObj as DRNoteCategory

                SavedStateHelpers.logInfo("onClick: %s", 1, owner.logTag5, arrayOf<Any>(category))
                // In single-choice mode, a newly pressed chip first drops every other selection,
                // so only this id remains; for example, list [3,5] with 7 pressed becomes [7].
                if (owner.canChooseOnlyOneCategory && view.pressed) {
                    owner.unselectAllCategories()
                    (owner.filter.categories as ArrayList<Int>).clear()
                    view.setPressedState(true)
                }

                // The clear button is set pressed again below only if the last selected category
                // was just removed.
                owner.clearCategoriesButton.setPressedState(false)
                val pressed = view.pressed
                val id = category.id

                if (pressed) {
                    (owner.filter.categories as ArrayList<Int>).add(id)
                } else {
                    (owner.filter.categories as ArrayList<Int>).remove(id)
                    if (owner.filter.categories.isEmpty()) {
                        owner.clearCategoriesButton.setPressedState(true)
                    }
                }
            }
        }
    }

    override fun onLayoutReady() {
        val message = String.format("onNotifyLayoutComplete")
        val tag = owner.logTag5
        Logger2.verbose(tag, message)
        // rootView is lateinit; reading it fails fast if the layout isn't inflated yet
        owner.rootView
        Logger2.verbose(tag, String.format("onLayoutReady"))

        // The search field gets the listener that confirms on Send or Enter, and is refilled from
        // the saved search text.
        owner.textView = owner.view!!.findViewById<TextView>(R.id.filter_label)
        owner.textView.setOnEditorActionListener(SearchEditorActionListener(owner))
        owner.textView.setText(owner.search.Text)

        val activity = owner.diaryActivity as? DRActivity
        val module = activity?.drModule
        // Needs a DRActivity with a module and a patient, or !! throws. Buttons and date ranges
        // are added only when metadata is found.
        val dMetadataDTO = module!!.getPatientMetadata(owner.patient!!.patientId)

        if (dMetadataDTO != null) {
            owner.addMetaFilterButtons(dMetadataDTO)
            owner.addMetaFilterButtons2(dMetadataDTO)
            owner.fetchDateRanges(dMetadataDTO)
        }
    }

    companion object {
        const val ALL_CATEGORY = 1
    }
}
