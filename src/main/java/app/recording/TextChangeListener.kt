/*
 * Reacts to text edits in forms, dialogs and list rows, choosing the target type and the reaction
 * from the mode fixed at construction. Every edit goes through onTextChanged, which casts target
 * to the type that mode expects. The branch then notifies the target of the change, enables or
 * disables a confirm button, or copies the new text into a model object; the other two callbacks
 * do nothing. Modes 0 to 13 each have their own type, and any other mode is treated as a
 * PhrasePickerDialog, so a mismatched mode and target throws on the first keystroke.
 */
package app.recording

import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import androidx.savedstate.SavedStateHelpers
import app.alarm.rule.AlarmFormula
import app.archive.Logger2
import app.cynelio.listeners.PropertyValueDialog
import app.cynelio.listeners.ReasonFieldView
import app.cdss.model.RuleItem
import app.diary.dialogs.DeleteReasonDialog
import app.diary.dialogs.PhrasePickerDialog
import app.form.EditablePage
import app.form.ParamInputPage
import app.ui.rows.DeviceTextRow
import app.ui.rows.TextParamRow
import app.vitals.row.EditTextRow
import app.vitals.row.ParameterRow
import app.vitals.row.VitalRow
import zentalin.ui.EditableViewHolder
import zentalin.ui.FormulaViewHolder
import zentalin.ui.TextInputViewHolder
import com.dorsaza.app.digistatmobile.R
import strings.StringUtils

class TextChangeListener(val mode: Int,
                         val target: Any  ) : TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        when (mode) {
            0 -> {
                val dataComp = target as DatasetComponent
                Logger2.verbose("d", "onTextChanged: original value=[" + dataComp.originalValue + "], last value=[" + dataComp.lastValue + "]")
                dataComp.onDataChanged()
            }
            1 -> {
                val paramPage = target as ParamInputPage
                paramPage.onDataChanged()
            }
            2 -> {
                // Runs only for non-empty text, so clearing the field leaves flags and icons
                // untouched. rowFlags is indexed by the same positions as rowViews, so it must be
                // at least as long, and every row image must be an ImageView.
                if (s.length != 0) {
                    val editPage = target as EditablePage
                    editPage.setChanged(true)
                    for (i in 0 until editPage.rowViews.size) {
                        editPage.rowFlags[i] = 0
                        val imageView = editPage.rowViews[i] as ImageView
                        imageView.setImageResource(R.drawable.ic_nohandle_24_black_16)
                    }
                    editPage.searchIcon.setImageResource(R.drawable.ic_openedhandle_24_black_16)
                    editPage.selectedIndex = 1
                    editPage.pendingHint = editPage.searchInput.text.toString()
                }
            }
            3 -> {
                val deviceRow = target as DeviceTextRow
                deviceRow.setActionVisible(false)
                deviceRow.changed = true
            }
            4 -> {
                val paramRow = target as TextParamRow
                paramRow.setActionVisible(false)
                paramRow.changed = true
                paramRow.selected = false
                paramRow.onDataChanged()
            }
            5 -> {
                val queryView = target as PropertyValueDialog
                val edit = queryView.viewPropertyValue

                // "00" is collapsed to "0". The watcher is detached around setText so the
                // replacement does not re-enter this method, then re-attached. The confirm button
                // is updated for any text.
                if (edit.text.toString() == "00") {
                    edit.removeTextChangedListener(this)
                    edit.setText("0")
                    edit.addTextChangedListener(this)
                }
                queryView.updateConfirmButton()
            }
            6 -> {
                val reasonView = target as ReasonFieldView
                SavedStateHelpers.logInfo("onTextChanged: original value=[%s], last value=[%s]", 2, ReasonFieldView::class.java.simpleName, arrayOf<Any>(reasonView.originalText, reasonView.viewReasonEditText.text.toString()))
                val text = reasonView.viewReasonEditText.text
                // The second button is enabled exactly when the reason field is non-empty, so a
                // single space already enables it.
                if (text.length == 0) {
                    reasonView.imgSecondButton.isEnabled = false
                } else {
                    reasonView.imgSecondButton.isEnabled = true
                }
            }
            7 -> {
                val formulaVH = target as FormulaViewHolder
                val textWatcher = formulaVH.watcher
                // Modes 7, 8 and 9 copy the full new text into the model object held by the
                // holder's pending watcher; with no watcher set, the edit is not stored.
                if (textWatcher != null) {
                    val textVal = s.toString()
                    val rule = textWatcher.target as AlarmFormula
                    rule.text = textVal
                }
            }
            8 -> {
                val editableVH = target as EditableViewHolder
                val textWatcher = editableVH.pendingEdit
                if (textWatcher != null) {
                    val textVal = s.toString()
                    val rule = textWatcher.target as RuleItem
                    rule.value = textVal
                }
            }
            9 -> {
                val editInputVH = target as TextInputViewHolder
                val textWatcher = editInputVH.pendingEdit
                if (textWatcher != null) {
                    val textVal = s.toString()
                    val rule = textWatcher.target as RuleItem
                    rule.value = textVal
                }
            }
            10 -> {
                val paramRow = target as ParameterRow
                Logger2.verbose("c", String.format("onTextChanged: original value=[%s], last value=[%s]", paramRow.originalValue, paramRow.lastValue))
                paramRow.onPrepare()
            }
            11 -> {
                val queryView = target as VitalRow
                queryView.setUnitVisible(false)
                // item must be set, or the !! throws; the decimal override is cleared before
                // onPrepare runs.
                queryView.item!!.isVisible = true
                queryView.hasDecimalOverride = false
                queryView.onPrepare()
            }
            12 -> {
                val textInputRow = target as EditTextRow
                textInputRow.setUnitVisible(false)
                textInputRow.item!!.isVisible = true
                // As in mode 11 but without a decimal override: unit hidden, item shown, then
                // onPrepare.
                textInputRow.onPrepare()
            }
            13 -> {
                val queryView = target as DeleteReasonDialog
                Logger2.verbose(queryView.tag, String.format("onTextChanged: text=[%s]", s.toString()))
                val confirmButton = queryView.confirmButton
                val editText = queryView.newDeleteReasonEditText
                // The confirm button follows StringUtils.isBlank on the field's text, rechecked on
                // every keystroke.
                confirmButton.isEnabled = !StringUtils.isBlank(editText.text)
            }
            else -> {
                val queryView = target as PhrasePickerDialog
                Logger2.verbose(queryView.logTag, String.format("onTextChanged: text=[%s]", s.toString()))
                val confirmButton = queryView.confirmButton
                val editText = queryView.newPhraseEditText
                confirmButton.isEnabled = !StringUtils.isBlank(editText.text)
            }
        }
    }

    /**
     * Only onTextChanged reacts; both other TextWatcher callbacks are left empty.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }
}
