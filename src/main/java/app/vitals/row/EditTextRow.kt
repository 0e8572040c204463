/*
 * Renders a parameter row edited as text or as a signed decimal number. It also tracks whether the
 * typed value differs from the value expected for the current mode. renderRow chooses the layout
 * bias, width, input type, key listener and IME action from the item, then stores the EditText and
 * attaches the change listeners. onPrepare dereferences that stored EditText, so it must run only
 * after a render. It compares the expected value with the text on screen, records the current text
 * as the last value, and for primary items restarts a debounce that dispatches later. Values
 * arriving from sub-items or defaults update the last value and redraw the row.
 */
package app.vitals.row

import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import app.archive.Logger2
import app.chart.DispatchListener
import app.ui.filters.DecimalInputFilter
import app.model4.SelectOption
import app.motion.MotionUtils
import app.recording.TextChangeListener
import types.ValueType
import app.ui.util2.CountdownTimer
import app.validation.ValidationResult
import app.vitals.datasets.VitalsBaseFragment3
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO

class EditTextRow(layoutId: Int) : ParameterRow(layoutId) {
    var editText: EditText? = null
    /**
     * One timer per row, shared by every onPrepare call, so a burst of changes leads to a single
     * dispatch.
     */
    val debounceHandler = CountdownTimer()

    init {
        // Overrides the layout passed to the constructor, so every instance uses this layout.
        this.layoutResId = R.layout.row_editable_with_defaults
    }

    override fun onPrepare() {
        // Edit mode compares against the original value and other modes against the last value,
        // with "" as the fallback. For example, original "37.5" against on-screen "37.6" gives
        // changed = true.
        val nextValue = if (editMode) {
            if (originalValue.isNotEmpty()) originalValue else ""
        } else if (hasLastValue()) {
            lastValue
        } else {
            ""
        }
        // Throws if renderRow has not stored an EditText yet.
        val disposeEditText = this.editText!!
        val changed = nextValue != disposeEditText.text.toString()
        androidx.savedstate.SavedStateHelpers.logDebug(
            "computeTextChange: %s --- previous value=[%s], current value=[%s]", 3, TAG,
            arrayOf<Any?>(changed, lastValue, this.editText!!.text)
        )
        valueChanged = changed

        // Keep the text currently in view as the last value.
        val currentEditText = this.editText
        if (currentEditText != null) {
            // Overwritten only after the comparison above, so the comparison still sees the
            // previous last value.
            lastValue = currentEditText.text.toString()
            resetElapsed()
        } else {
            Logger2.warn(TAG,"updateLastValue: WARN: view is null!")
        }

        // Only primary items dispatch. Stopping first discards any pending dispatch, so only the
        // latest change fires after the delay.
        if (changed && item!!.isPrimary == true) {
            debounceHandler.stop()
            debounceHandler.scheduleDelayed(500, DispatchListener(10, this))
        }
    }

    override fun renderRow(objFragment: VitalsBaseFragment3, viewParent: View) {
        super.renderRow(objFragment, viewParent)

        // Null here skips all input setup and only logs a warning.
        val editableTextView = this.valueView as EditText?

        if (item?.isDisplayable == true) {
            // Displayable items push the placeholder further right (bias 0.85) than other items
            // (0.55).
            this.rowView?.findViewById<ConstraintLayout>(R.id.editable_value_pane)?.also { cl ->
                ConstraintSet().also { cs ->
                    cs.clone(cl)
                    cs.setHorizontalBias(R.id.placeholder, 0.85f)
                    cs.applyTo(cl)
                }
            }
        } else {
            this.rowView?.findViewById<ConstraintLayout>(R.id.editable_value_pane)?.also { cl ->
                ConstraintSet().also { cs ->
                    cs.clone(cl)
                    cs.setHorizontalBias(R.id.placeholder, 0.55f)
                    cs.applyTo(cl)
                }
            }
        }
        if (editableTextView != null) {
            // Display type ordinals 1 and 8 are the numeric ones.
            val sizeOrdinal = item!!.displayType.ordinal
            // Numeric types get an 80 dp minimum width, all others 250 dp.
            val minView = if (sizeOrdinal != 1 && sizeOrdinal != 8) 250f else 80f
            editableTextView.minWidth =
                MotionUtils.dpToPixels(builder!!.getAppContext()!!, minView)
                    .toInt()

            editableTextView.setHintTextColor(
                ResourcesCompat.getColor(builder!!.getAppContext()!!.resources, R.color.app_yellow, null)
            )
            val typeOrdinal = item!!.displayType.ordinal
            editableTextView.inputType =
                if (typeOrdinal != 1 && typeOrdinal != 8) InputType.TYPE_CLASS_TEXT
                else InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_DECIMAL or
                        InputType.TYPE_NUMBER_FLAG_SIGNED

            val listenerOrdinal = item!!.displayType.ordinal
            // Text types take the default key listener of a fresh EditText. Numeric types instead
            // allow digits, the decimal separator and a minus sign, plus a decimal filter. Filters
            // are set only in that numeric branch.
            editableTextView.keyListener = if (listenerOrdinal != 1 && listenerOrdinal != 8) {
                EditText(builder!!.getAppContext()!!).keyListener
            } else {
                editableTextView.filters = arrayOf<InputFilter>(DecimalInputFilter(1))
                DigitsKeyListener.getInstance("0123456789$decimalSeparator" + "-")
            }
            editableTextView.isFocusableInTouchMode = true
            // Shows Next when the builder reports a later table after this row, otherwise Done.
            if (builder!!.hasLaterTable(this)) {
                editableTextView.imeOptions = EditorInfo.IME_ACTION_NEXT
            } else {
                editableTextView.imeOptions = EditorInfo.IME_ACTION_DONE
            }
            if(rowType == 0) editableTextView.requestFocus()
            editableTextView.addTextChangedListener(throttle)
            // Both listeners stay attached, so each edit reaches the throttle and the change
            // listener.
            editableTextView.addTextChangedListener(TextChangeListener(12, this))

            this.editText = editableTextView

            // Runs after editText is stored, so validation and onPrepare see the same view.
            this.prepareValidation(editableTextView)

            // A one-shot flag: it marks the row changed and reloads the item's value, then clears
            // itself so later renders skip this.
            if (hasDecimalOverride) {
                valueChanged = true
                hasDecimalOverride = false
                setLastValue(item!!.value)
            }
        } else {
            Logger2.warn(TAG,"renderRow: WARN: editableTextView is null!")
        }
    }

    override fun updateItemFromSubItem(
        itemID: String,
        recordingSession: String?,
        subItemID: String?,
        sub: SelectOption?,
        validationResult: ValidationResult?
    ): Boolean {
        // A false result from the base returns false without touching the row.
        return if (super.updateItemFromSubItem(
                itemID,
                recordingSession,
                subItemID,
                sub,
                validationResult
            )
        ) {
            // In edit mode the base reports success even without an option; the row then keeps its value.
            sub ?: return false
            androidx.savedstate.SavedStateHelpers.logInfo(
                "updateFromScoreValue: id=%s, value=%s", 2, TAG,
                arrayOf<Any?>(itemID, sub.value)
            )
            // The last value changes in every mode, but the view is redrawn only outside edit
            // mode, for displayable items or score-sourced items.
            lastValue = sub.value
            if (!editMode && item!!.isDisplayable) {
                lastValue = sub.value
                drawParameterValue(lastValue)
            }
            if (!editMode && (item!!.dataSource == ValueType.SCORE)) {
                drawParameterValue(lastValue)
            }
            true
        } else false
    }

    override fun updateItemWithDefaultValue(
        recordingSession: String?,
        itemID: String?,
        item: DatedDefaultValueItemDTO?,
        validationResult: ValidationResult?
    ): Boolean {
        // Succeeds only when the base accepts the value and this row has an item. The item then
        // takes the incoming time, value and validation key, which are shown together with the
        // elapsed time.
        if (super.updateItemWithDefaultValue(
                recordingSession,
                itemID,
                item,
                validationResult
            )
        ) this.item?.let {
            it.lastUpdated = item?.DateTimeClinical
            it.value = item?.Value
            it.format = item?.ItemValidationKey
            setLastValue(it.value)
            drawParameterValue(it.value)

            valueChanged = true
            showElapsedTime()
            return true
        }
        return false
    }
}
