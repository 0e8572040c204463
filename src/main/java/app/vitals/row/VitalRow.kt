/*
 * Binds one vital-sign parameter to an inflated row layout and keeps its text field, label views
 * and colour bar in step with the selected option. renderRow builds the views and wires the input,
 * then shows whatever option is selected or was last chosen. Typing triggers onPrepare, which
 * marks the row changed or unchanged and restarts a 500 ms delay before dispatching. Results come
 * back through updateItemFromSubItem, and server defaults come back through
 * updateItemWithDefaultValue. lastValue and lastIndex are the shared state: they carry the last
 * accepted value and option id between these calls.
 */
package app.vitals.row

import android.graphics.Color
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.text.method.KeyListener
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import app.archive.Logger2
import app.chart.DispatchListener
import app.ui.filters.DecimalInputFilter
import app.model4.SelectOption
import app.motion.MotionUtils
import app.recording.TextChangeListener
import app.ui.util2.CountdownTimer
import app.validation.ValidationResult
import app.vitals.datasets.VitalsBaseFragment3
import app.vitals.datasets.VitalsDatasetFragment
import types.MediaType
import types.ValueType
import com.ralvenex.myco.ptt.FormatHelper
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO
import java.text.DecimalFormatSymbols
import java.util.regex.Pattern
import vitals.VitalsDateFormats

/**
 * A row for one vital parameter, backed by the layout set in init; rowType is passed to
 * ParameterRow, and a value of 0 makes renderRow focus the input.
 */
class VitalRow(rowType: Int) : ParameterRow(rowType) {
    /**
     * The editable field that renderRow takes from vitals_input_1; onPrepare and
     * updateItemFromSubItem dereference it, so both must run after renderRow.
     */
    var valueInput : EditText? = null
    /**
     * Shows the label of the matching option, and is cleared when the input is emptied or the
     * option has no id.
     */
    var primaryText : TextView? = null
    /**
     * Shows the matching option's value, with a '.' swapped for the locale's decimal separator
     * when the value is numeric.
     */
    var secondaryText : TextView? = null
    var colorBar : View? = null
    private var errorView: TextView? = null
    var vtFragment : VitalsDatasetFragment? = null

    /**
     * Restarted on every text change that differs from lastValue and stopped when the field is
     * emptied, so only a pause of 500 ms in typing leads to a dispatch.
     */
    private val debounceHandler = CountdownTimer()

    init {
        layoutResId = R.layout.vitals_row_type_vital
    }

    companion object {
        /**
         * Moves vitals_input_1 horizontally inside inputRowType1 by cloning the current
         * constraints, changing the bias and applying them back; a layout without inputRowType1 is
         * left untouched.
         */
        fun applyHorizontalBias(view: View, bias: Float) {
            val constraintLayout: ConstraintLayout? = view.findViewById<ConstraintLayout>(R.id.inputRowType1)
            if (constraintLayout != null) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(constraintLayout)
                constraintSet.setHorizontalBias(R.id.vitals_input_1, bias)
                constraintSet.applyTo(constraintLayout)
            }
        }
    }

    /**
     * Consumes a pending hasDecimalOverride once: it marks the row changed, clears the flag and,
     * if the item has a non-empty value, requests the subitem for it and stores that value as
     * lastValue.
     */
    override fun onRendered() {
        if (hasDecimalOverride) {
            setChanged(true)
            hasDecimalOverride = false
            if (item!!.value != null && item!!.value!!.isNotEmpty()) {
                getBuilder()?.requestSubitem(item!!.id!!, item!!.value!!)
                setLastValue(item!!.value)
            }
        }
    }

    /**
     * Runs on each text change: it compares the field with a baseline to set the changed flag,
     * then either clears the row (empty input) or schedules a delayed dispatch (new input).
     */
    override fun onPrepare() {
        // True when the text equals the baseline, so the row counts as changed only when they
        // differ. In edit mode the baseline is originalValue; otherwise it is lastValue, or ""
        // when there is none. Example: baseline "120" with input "121" gives false, so
        // setChanged(true).
        val originalValueChanged : Boolean = if (editMode) {
                (if (originalValue.isNotEmpty()) originalValue else "") == valueInput!!.text.toString()
            } else {
                (if (hasLastValue()) lastValue else "") == valueInput!!.text.toString()
            }
        androidx.savedstate.SavedStateHelpers.logDebug(
            "computeTextChange: %s --- previous value=[%s], current value=[%s]", 3, "n",
            arrayOf<Any?>(!originalValueChanged, lastValue, valueInput!!.text)
        )
        setChanged(!originalValueChanged)

        errorView?.visibility = View.GONE

        // An emptied field resets every derived view and the stored value and index, and cancels
        // any pending dispatch so a stale value is not sent.
        if (valueInput!!.text.isEmpty()) {
            if (elapsedView != null) {
                elapsedView?.visibility = View.GONE
                elapsedView?.text = ""
            }
            primaryText!!.text = ""
            if (secondaryText != null)
                secondaryText!!.text = ""
            if (colorBar != null)
                colorBar!!.setBackgroundColor(ContextCompat.getColor(vtFragment!!.context!!, R.color.transparent))
            if (errorView != null)
                errorView!!.visibility = View.GONE

            setLastValue("")
            setLastIndex("")
            debounceHandler.stop()

            // Primary items feed the score, so clearing one recalculates it straight away.
            if (vtFragment != null && item!!.isPrimary == true)
                vtFragment!!.forceCalculateScore(false)
        } else if (valueInput!!.text.toString() != lastValue) {
            if (elapsedView != null) {
                elapsedView?.visibility = View.GONE
                elapsedView?.text = ""
            }

            // Stopping before scheduling keeps at most one pending dispatch; each keystroke pushes
            // the 500 ms window forward.
            debounceHandler.stop()
            debounceHandler.scheduleDelayed(
                500,
                DispatchListener(
                    9,
                    this
                )
            )
        }
    }

    /**
     * Inflates the row into viewParent, which must be a LinearLayout, and fills it from item,
     * lastValue and lastIndex. It exits early, adding nothing, if layoutResId is 0 or inflation
     * yields null.
     */
    override fun renderRow(vtFragment: VitalsBaseFragment3, viewParent: View) {
        androidx.savedstate.SavedStateHelpers.logInfo("renderRow: item=%s", 1, "n", arrayOf<Any?>(item!!))

        // From Android N the first configured locale is used; older versions read the single
        // locale field. The decimal separator for this locale drives both the display of option
        // values and the digits the input accepts.
        locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FormatHelper.getFirstLocale(
                getBuilder()!!.getAppContext()!!.resources.configuration.locales
            )
        } else {
            @Suppress("DEPRECATION")
            getBuilder()!!.getAppContext()!!.resources.configuration.locale
        }
        decimalSeparator = DecimalFormatSymbols.getInstance(locale).decimalSeparator

        // Only a VitalsDatasetFragment is kept; the colour bar reset below dereferences
        // this.vtFragment, so it must be set by this call or an earlier one.
        if (vtFragment is VitalsDatasetFragment) {
            this.vtFragment = vtFragment
        }

        val container : LinearLayout = viewParent as LinearLayout

        if (layoutResId == 0) {
            Logger2.warn("n", "renderRow: WARN: invalid layout resourceId!")
            return
        }
        val view = vtFragment.activity!!.layoutInflater.inflate(layoutResId, container, false)
        if (view == null) {
            Logger2.warn("n", "renderRow: WARN: error in layout! must check")
            return
        } else {
            rowView = view
        }

        primaryText = view.findViewById(R.id.vitalsViewValue)
        primaryText!!.visibility = View.VISIBLE
        primaryText!!.text = ""

        secondaryText = view.findViewById(R.id.vitalsViewShowValue)
        secondaryText!!.visibility = View.VISIBLE
        secondaryText!!.text = ""
        colorBar = view.findViewById(R.id.colorView)
        colorBar?.visibility = View.VISIBLE
        colorBar?.setBackgroundColor(ContextCompat.getColor(this.vtFragment!!.context!!, R.color.transparent))

        errorView = view.findViewById(R.id.MessageBox)

        placeholderView = view.findViewById(R.id.vitalsEditPlaceholder)
        if (placeholderView != null)
            placeholderView!!.visibility = View.GONE
        placeholderView = view.findViewById(R.id.vitalsEditPlaceholder)
        if (placeholderView != null)
            placeholderView!!.visibility = View.GONE

        // Every option flagged as selected overwrites the labels, colour, displayValue and
        // lastIndex, so when several are flagged the last one in the list wins.
        var identified = false
        if (item?.options != null) {
            for (option in item!!.options!!) {
                if (option.selected == true) {
                    primaryText!!.text = option.label
                    if (secondaryText != null) {
                        var sValue = option.value
                        val separator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
                        // Accepts an optional minus sign, digits, and an optional '.' or ','
                        // fraction. Example: "36.5" in a locale whose separator is ',' becomes
                        // "36,5"; "36,5" and non-numeric text such as "high" are shown unchanged.
                        val pattern : Pattern = Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
                        val matcher = sValue?.let { pattern.matcher(it) }
                        if (sValue != null && matcher?.matches()!!) {
                            if (separator != '.' && sValue.contains('.')) {
                                sValue = sValue.replace('.', separator)
                            }
                        }
                        secondaryText?.text = sValue
                    }

                    // Color.parseColor throws on a string it cannot parse; the failure is logged
                    // and the bar keeps its previous colour.
                    try {
                        if (option.color.isNotEmpty())
                            colorBar?.setBackgroundColor(Color.parseColor(option.color))
                    } catch (ex: Exception) {
                        Logger2.info("i", "Unknown Color: "+ option.color)
                    }
                    displayValue = option.id ?: ""
                    setLastIndex(option.id ?: "")
                    identified = true
                }
            }
        }

        // With no selected flag, the option whose id matches lastIndex, ignoring case, is shown
        // instead; unlike the loop above, it does not change displayValue or lastIndex.
        if (!identified) {
            // restore from lastIndex
            item?.options?.forEach { option ->
                if (option.id != null && option.id.equals(lastIndex, true)) {
                    primaryText!!.text = option.label
                    if (secondaryText != null) {
                        var sValue = option.value
                        val separator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
                        val pattern : Pattern = Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
                        val matcher = sValue?.let { pattern.matcher(it) }
                        if (sValue != null && matcher?.matches()!!) {
                            if (separator != '.' && sValue.contains('.')) {
                                sValue = sValue.replace('.', separator)
                            }
                        }
                        secondaryText?.text = sValue
                    }
                    try {
                        if (option.color.isNotEmpty())
                            colorBar?.setBackgroundColor(Color.parseColor(option.color))
                    } catch (ex: Exception) {
                        Logger2.info("i", "Unknown Color: "+ option.color)
                    }
                }
            }
        }

        val refreshButtons = view.findViewById<View>(R.id.vitalsRefreshButton)
        if (refreshButtons == null)
            Logger2.verbose("n", "renderRow: refresh buttons container not found in this layout")

        val inputContainer = rowView!!.findViewById<View>(R.id.quantityContainer)
        if (inputContainer != null) {
            if (item != null && item!!.hasQuantity) {
                inputContainer.visibility = View.VISIBLE
            } else {
                inputContainer.visibility = View.GONE
            }
        }

        helpView = rowView!!.findViewById(R.id.helpbtn)
        noteView = view.findViewById(R.id.snackbarPositionView)
        drawNote()

        unitView = rowView!!.findViewById<View>(R.id.vitalsTextViewMeasurement) as TextView
        drawParameterUnit()
        nameView = rowView!!.findViewById<View>(R.id.vitalsTextViewName) as TextView
        drawParameterName()
        valueView = rowView!!.findViewById<View>(R.id.vitals_input_1) as TextView

        // A stored lastValue takes priority over the item's value. Otherwise the item's value
        // becomes both lastValue and originalValue, which onPrepare then uses as its baselines.
        if (lastValue.isNotEmpty()) {
            drawParameterValue(lastValue)
        } else {
            drawParameterValue(item!!.value)
            setLastValue(item!!.value)
            setOriginalValue(item!!.value)
        }

        // buttons start
        commentButton = rowView!!.findViewById(R.id.vitalsButtonComment)
        if (commentButton != null) {
            commentButton!!.setOnClickListener (ButtonClickListener(this, 0))
            // The unit is shown only when item.isVisible is false; a null isVisible counts as true
            // and hides it. This runs only when the layout has a comment button.
            setUnitVisible(!(item!!.isVisible ?: true))
        }

        // The row is attached before the input is configured, so the listeners below are added to
        // a view that is already in the container.
        container.addView(rowView!!)

        var vInput : EditText? = null
        if (valueView != null) {
            vInput = valueView as EditText
            val hint = VitalsDateFormats.isoDateTimeFormat
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vInput.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
            val context = getBuilder()!!.getAppContext()!!
            // The field is capped at 80 dp, converted to pixels for the current display density.
            vInput.maxWidth = MotionUtils.dpToPixels(context, 80f).toInt()
            val context1 = getBuilder()!!.getAppContext()!!
            vInput.setHintTextColor(context1.resources.getColor( R.color.vitals_input_hint))
            vInput.isFocusableInTouchMode = true

            // INTEGER also gets the decimal and signed flags, so both numeric types share one
            // keyboard.
            vInput.inputType = if (item!!.displayType == MediaType.NUMERIC || item!!.displayType == MediaType.INTEGER) {
                InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
            } else {
                InputType.TYPE_CLASS_TEXT
            }
            // Numeric and integer items get a DecimalInputFilter with argument 1 and a key
            // listener limited to digits, the locale separator and '-'. Example: a ',' locale
            // accepts "0123456789,-", so '.' cannot be typed there.
            if (item!!.displayType == MediaType.NUMERIC || item!!.displayType == MediaType.INTEGER) {
                vInput.filters = arrayOf<InputFilter>(DecimalInputFilter(1))
            }
            val keyListener: KeyListener = if (item!!.displayType == MediaType.NUMERIC || item!!.displayType == MediaType.INTEGER) {
                val lDigits = "0123456789"
                DigitsKeyListener.getInstance(lDigits + decimalSeparator + "-")
            } else {
                // Text items take the default key listener of a freshly created EditText, which
                // replaces any numeric listener left on this view.
                EditText(getBuilder()!!.getAppContext()!!).keyListener
            }
            vInput.keyListener = keyListener

            // The keyboard offers Next when the builder reports a later table after this row, and
            // Done otherwise.
            if (getBuilder()!!.hasLaterTable(this))
                vInput.imeOptions = EditorInfo.IME_ACTION_NEXT
            else
                vInput.imeOptions = EditorInfo.IME_ACTION_DONE

            if (rowType == 0)
                vInput.requestFocus()

            vInput.addTextChangedListener(TextChangeListener(11, this))
        }

        valueInput = vInput
        // Runs after valueInput is assigned; valueInput is non-null only if the layout has
        // vitals_input_1, and the !! here fails otherwise.
        prepareValidation (valueInput!!)

        // also the buttons
        if (item!!.isDisplayable && !editMode) {
            if (refreshButtons != null) {
                refreshButtons.visibility = View.VISIBLE
                applyHorizontalBias(view,0.85f)
            } else {
                applyHorizontalBias(view,0.65f)
            }
            refreshContainer = view.findViewById(R.id.vitalsRefreshButtonLong)
            if (refreshContainer != null) {
                refreshContainer!!.visibility = View.VISIBLE
            }
            elapsedView = view.findViewById(R.id.lastUpdatedTime)
            if (elapsedView == null)
                Logger2.warn("n", "renderRow: WARN: view Elapsed is null!")
            val relativeTime = item!!.relativeTime
            if (relativeTime.isNotEmpty())
                // The item's relative time is inserted into the last_updated_label string; an
                // empty relativeTime leaves the elapsed label as it is.
                setElapsed(String.format(vtFragment.context!!.getString(R.string.last_updated_label), relativeTime))

            view.findViewById<View>(R.id.rowOK).setOnClickListener (ButtonClickListener(this, 1))
            view.findViewById<View>(R.id.timeStampCancelButton).setOnClickListener (ButtonClickListener(this, 2))
        } else {
            if (refreshButtons != null) {
                refreshButtons.visibility = View.GONE
            }
            refreshContainer = view.findViewById(R.id.vitalsRefreshButtonLong)
            if (refreshContainer != null) {
                refreshContainer!!.visibility = View.VISIBLE
            }
            elapsedView = view.findViewById(R.id.lastUpdatedTime)
            elapsedView?.visibility = View.GONE
            applyHorizontalBias(view,0.65f)
        }

        // Does the same one-time hasDecimalOverride handling as onRendered, but only outside edit
        // mode.
        if (!editMode && hasDecimalOverride) {
            setChanged(true)
            hasDecimalOverride = false
            if (item!!.value != null && item!!.value!!.isNotEmpty()) {
                getBuilder()?.requestSubitem(item!!.id!!, item!!.value!!)
                setLastValue(item!!.value)
            }
        }
    }

    /**
     * Applies the result for a chosen subitem. itemId is stored as lastValue and option.id as
     * lastIndex, and option must not be null once super accepts the update. Returns false, with
     * the validation message shown if there is one, when super rejects the update.
     */
    override fun updateItemFromSubItem(itemID: String, parentItemId: String?, itemId: String?, option: SelectOption?, validationResult: ValidationResult?) : Boolean {
        if (!super.updateItemFromSubItem(itemID, parentItemId, itemId, option, validationResult)) {
            Logger2.warn("n", "updateItemFromSubItem: exit")
            if (validationResult != null) {
                if (errorView != null)
                    errorView!!.visibility = View.VISIBLE
                // Example: a validationResult whose formatMessage() is "out of range" is shown as
                // "Error: out of range".
                errorView?.text = String.format("Error: %s", validationResult.formatMessage())
            } else {
                if (errorView != null)
                    errorView!!.visibility = View.GONE
                errorView?.text = ""
            }
            if (colorBar != null)
                colorBar!!.setBackgroundColor(ContextCompat.getColor(vtFragment!!.context!!, R.color.transparent))
            return false
        }

        setLastValue(itemId)

        // All selections are cleared first, so afterwards only options whose id matches the new
        // lastIndex are flagged as selected.
        if (item?.options != null) {
            for (pOption in item!!.options!!) {
                if (pOption.selected == true) {
                    pOption.selected = false
                }
            }
        }

        // An option with a null or empty id clears lastIndex and the labels and colour; the
        // matching loop below then finds nothing to select.
        if (option!!.id != null && option.id!!.isNotEmpty()) {
            setLastIndex(option.id ?: "")
        } else {
            setLastIndex("")
            primaryText!!.text = ""
            if (secondaryText != null)
                secondaryText!!.text = ""
            if (colorBar != null)
                colorBar!!.setBackgroundColor(ContextCompat.getColor(vtFragment!!.context!!, R.color.transparent))
        }

        if (item?.options != null) {
            for (popOption in item!!.options!!) {
                // Ids are compared without regard to case; every match is shown and flagged as
                // selected, so duplicate ids all end up selected.
                if (popOption.id != null && popOption.id.equals(lastIndex, true)) {
                    primaryText!!.text = popOption.label
                    primaryText!!.visibility = View.VISIBLE
                    if (secondaryText != null) {
                        var sValue = popOption.value
                        val separator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
                        val pattern : Pattern = Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
                        val matcher = sValue?.let { pattern.matcher(it) }
                        if (sValue != null && matcher?.matches()!!) {
                            if (separator != '.' && sValue.contains('.')) {
                                sValue = sValue.replace('.', separator)
                            }
                        }
                        secondaryText?.text = sValue
                    }
                    try {
                        if (popOption.color.isNotEmpty())
                            colorBar?.setBackgroundColor(Color.parseColor(popOption.color))
                    } catch (ex: Exception) {
                        Logger2.info("n", "Unknown Color: "+ popOption.color)
                    }
                    popOption.selected = true
                }
            }
        }

        // Outside edit mode the accepted value is written back into the field, with the cursor at
        // the end, only for displayable items with a real timestamp: null, empty and "0" count as
        // none. Score-sourced items always get it written back.
        if (!editMode && item!!.isDisplayable) {
            if (item!!.lastUpdated != null && item!!.lastUpdated?.isEmpty() != true && item!!.lastUpdated?.equals("0", true) != true) {
                valueInput!!.setText(lastValue)
                valueInput!!.setSelection(valueInput!!.text.length)
                elapsedView?.visibility = View.VISIBLE
            } else {
                elapsedView?.visibility = View.GONE
            }
        } else if (!editMode && item?.dataSource == ValueType.SCORE)
        {
            valueInput!!.setText(lastValue)
            valueInput!!.setSelection(valueInput!!.text.length)
        }
        if (vtFragment != null && item!!.isPrimary == true)
            vtFragment!!.forceCalculateScore(false)

        return true
    }

    /**
     * Copies a dated default onto the row's own item; the item parameter is the DTO and this.item
     * is the row's model. It returns false if super rejects the default or the row has no item.
     */
    override fun updateItemWithDefaultValue(formItemId: String?, parentItemId: String?, item: DatedDefaultValueItemDTO?, vResult: ValidationResult?): Boolean {
        if (!super.updateItemWithDefaultValue(formItemId, parentItemId, item, vResult))
            return false

        if (this.item != null) {
            this.item?.lastUpdated = item?.DateTimeClinical
            this.item?.value = item?.Value
            this.item?.format = item?.ItemValidationKey

            setLastValue(this.item?.value)
            drawParameterValue(this.item?.value)

            showElapsedTime()

            // Both the item's id and the value just copied must be non-null here, since each is
            // dereferenced with !!.
            getBuilder()?.requestSubitem(this.item!!.id!!, this.item!!.value!!)
            return true
        }
        return false
    }
}
