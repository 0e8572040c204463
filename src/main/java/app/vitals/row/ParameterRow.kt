/*
 * Builds and keeps one measurement row of a vitals form: renderRow inflates the row layout, binds
 * its views, picks the locale's decimal separator and draws the name, unit, note, value and
 * elapsed time from the MeasurementItem. Values exist in two forms: setLastValue stores decimals
 * with '.' and copies the value into item.value, while drawParameterValue turns '.' into the
 * locale separator only on screen. renderRow needs item and builder to be set first, since it
 * dereferences both. The draw methods read the views renderRow found, and each one skips or logs
 * when its view is absent. The two update methods return true in edit mode, false on a validation
 * error and true otherwise.
 */
package app.vitals.row

import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.cynelio.domain.ClickHandler
import app.chart.DispatchListener
import app.collections.ViewUtils
import types.MediaType
import types.ValueType
import app.model4.MeasurementItem
import app.model4.SelectOption
import app.recording.TextChangeListener
import app.text.StringUtils
import app.util.StringUtils2
import app.util.ToastUtils
import app.validation.ValidationResult
import app.vitals.dataset.DatasetController
import app.vitals.datasets.CallbackRouter
import app.vitals.datasets.VitalsBaseFragment3
import com.ralvenex.myco.ptt.FormatHelper
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO
import java.text.DecimalFormatSymbols
import java.util.Locale

open class ParameterRow(@JvmField val rowType: Int) {
    /**
     * Source of every drawn field. setLastValue, drawParameterValue, drawParameterUnit,
     * drawParameterName and renderRow dereference it with !!, so it must be set before any of them
     * run.
     */
    @JvmField
    var item: MeasurementItem? = null
    @JvmField
    val TAG: String = ParameterRow::class.java.simpleName
    @JvmField
    val throttle: TextChangeListener = TextChangeListener(10, this)
    /**
     * Supplies the app context for renderRow, resetElapsed, showElapsedTime and prepareValidation,
     * and the fragment for validation and device refresh. renderRow throws if it is null.
     */
    @JvmField
    var builder: DatasetController? = null

    // Edit-mode policy.
    @JvmField
    var editMode = false
    @JvmField
    var userSetting = 0
    /**
     * Written only through setChanged, which logs each change.
     */
    @JvmField
    var changed: Boolean = false
    /**
     * Starting value of the row. renderRow sets it from item.value through setInitialValue only
     * when no last value exists; null is stored as empty.
     */
    @JvmField
    var originalValue: String = ""
    /**
     * Latest value, kept with '.' as the decimal separator for display-type ordinals 1 and 8.
     * Empty means none, which makes renderRow fall back to item.value and makes restoreState do
     * nothing.
     */
    @JvmField
    var lastValue: String = ""
    @JvmField
    var lastIndex: String = ""

    // Locale.
    @JvmField
    var locale: Locale = Locale.getDefault()
    @JvmField
    var hasDecimalOverride = false
    /**
     * renderRow fills this from DecimalFormatSymbols for the resolved locale. While it is null,
     * drawParameterValue replaces '.' with '.', so the text is unchanged.
     */
    @JvmField
    var decimalSeparator: Char? = null

    // Layout resource.
    @JvmField
    var layoutResId = 0

    // Row views.
    @JvmField
    var rowView: View? = null
    @JvmField
    var nameView: TextView? = null
    @JvmField
    var noteView: TextView? = null
    @JvmField
    var valueView: TextView? = null
    @JvmField
    var unitView: TextView? = null
    @JvmField
    var valueChanged = false
    /**
     * Found under bt_reason_comment; setUnitVisible switches its visibility.
     */
    @JvmField
    var commentButton: View? = null
    @JvmField
    var helpView: View? = null
    @JvmField
    var elapsedView: TextView? = null
    /**
     * setElapsed shows it and resetElapsed hides it.
     */
    @JvmField
    var refreshContainer: View? = null
    @JvmField
    var unitChangeView: TextView? = null
    /**
     * Loading text, hidden as soon as the row is inflated.
     */
    @JvmField
    var placeholderView: TextView? = null

    // Value state.
    @JvmField
    var displayValue: String = ""

    var extraValue: String = ""
    @JvmField
    var valid = true
    /**
     * updateItemWithDefaultValue sets this to the default result's Value, or clears it when there
     * is no result.
     */
    @JvmField
    var errorText = ""

    var fromOcr = false
    @JvmField
    var refreshHidden = true

    /**
     * Always false in this class.
     */
    open val isReadOnly: Boolean
        get() = false

    /**
     * Logs the new value, the previous value and this row's toString, then stores null as an empty
     * string.
     */
    fun setOriginalValue(value: String?) {
        SavedStateHelpers.logDebug(
            "setOriginalValue: %s  (previous: %s) --- %s",
            3,
            "c",
            arrayOf<Any?>(value, originalValue, toString())
        )
        originalValue = value ?: ""
    }

    /**
     * Stores first, so lastValue and item.value get the '.'-normalised copy. It then draws the
     * argument exactly as given, not the normalised copy.
     */
    fun setValue(value: String?) {
        setLastValue(value)
        drawParameterValue(value)
    }

    /**
     * Red when true, black otherwise. It does nothing until renderRow has found the value view.
     */
    fun setWarningVisible(visible: Boolean) {
        valueView?.setTextColor(if (visible) android.graphics.Color.RED else android.graphics.Color.BLACK)
    }

    fun setLastValue(value: String?) {
        var value = value
        SavedStateHelpers.logInfo(
            "setLastValue: %s  (previous: %s)",
            2,
            "c",
            arrayOf<Any?>(value, lastValue)
        )
        // Decimal display types are stored with '.' as the decimal separator.
        val ordinal = item!!.displayType.ordinal
        // For example "36,6" becomes "36.6". Every comma is replaced, and other display types keep
        // their commas unchanged.
        if ((ordinal == 1 || ordinal == 8) && value != null && value.contains(",")) {
            value = value.replace(',', '.')
        }

        // null becomes empty in lastValue, but item.value below receives the null itself.
        lastValue = value ?: ""

        val item = item
        if (item != null) {
            item.value = value
        }
    }

    /**
     * An empty string counts as no value.
     */
    fun hasLastValue(): Boolean {
        return lastValue.length > 0
    }

    fun setLastIndex(value: String?) {
        SavedStateHelpers.logInfo(
            "setLastIndex: %s  (previous: %s)",
            2,
            "c",
            arrayOf<Any?>(value, lastValue)
        )
        lastIndex = value ?: ""
    }

    /**
     * Shows again the value last entered in the row, as after the screen is restarted.
     */
    fun restoreState() {
        if (hasLastValue()) {
            drawParameterValue(lastValue)
        }
    }

    fun setChanged(changed: Boolean) {
        SavedStateHelpers.logInfo("setChanged: %s", 1, "c", arrayOf<Any?>(changed))
        this.changed = changed
    }

    /**
     * In this class neither the value nor any view changes here; only the return value depends on
     * the inputs.
     */
    open fun updateItemFromSubItem(
        itemID: String,
        mmValue: String?,
        unit: String?,
        subItem: SelectOption?,
        error: ValidationResult?
    ): Boolean {
        SavedStateHelpers.logInfo(
            "updateItemFromSubItem: datasetItemID=%s, subItem= %s",
            2,
            "c",
            arrayOf<Any?>(itemID, (if (subItem != null) subItem.toString() else null) ?: "")
        )

        // Edit mode takes precedence, so even a non-null error still yields true.
        if (editMode) {
            Logger2.warn("c", "updateItemFromSubItem: edit mode detected")
            return true
        }

        // Any non-null error yields false after its formatted message is logged.
        if (error != null) {
            val message = error.formatMessage()
            SavedStateHelpers.logWarn(
                "updateItemFromSubItem: error detected %s",
                1,
                "c",
                arrayOf<Any?>(message ?: "")
            )
            return false
        }

        return true
    }

    /**
     * Acts on commentButton: VISIBLE when true, INVISIBLE otherwise, so the button's space is
     * kept.
     */
    fun setUnitVisible(unitVisible: Boolean) {
        if (commentButton != null) {
            commentButton!!.visibility = if (unitVisible) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * False when no item is set.
     */
    fun isScore(): Boolean {
        val item = item
        return item != null && item.dataSource == ValueType.SCORE
    }

    open fun onRendered() {
    }

    /**
     * Attaches a validator to the EditText through CallbackRouter and registers the builder's
     * fragment (when present) and a LabelListener for this row as listeners. It then runs one
     * validation immediately. Failures while attaching or validating are logged and shown as a
     * validation_error toast instead of being thrown. builder and its app context must be
     * non-null, because they are read before the try and a null there is not caught.
     */
    fun prepareValidation(editText: EditText) {
        Logger2.verbose(this.TAG, "prepareValidation")
        val context = getBuilder()!!.getAppContext()!!

        try {
            val router = CallbackRouter(6, context)
            val validator = router.attachValidation(item!!, editText)
            val currentBuilder = getBuilder()!!
            Logger2.verbose("a", "getVTAddValidationListener")
            val listener = currentBuilder.fragment
            val listeners = validator.listeners
            if (listener != null) {
                listeners.add(listener)
            }
            listeners.add(LabelListener(this))
            try {
                // Has its own try, so a failure here still leaves both listeners attached.
                validator.validateAndNotify()
            } catch (e: Exception) {
                Logger2.error(
                    this.TAG,
                    String.format("validation update error: %s", e.message)
                )
                ToastUtils.showToast(
                    context,
                    context.getString(R.string.validation_error)
                )
            }
        } catch (e: Exception) {
            ViewUtils.logFormatted(
                "validation init error: %s",
                1,
                this.TAG,
                arrayOf<Any?>(e.message)
            )
            ToastUtils.showToast(
                context,
                context.getString(R.string.validation_error)
            )
        }
    }

    open fun onPrepare() {
    }

    /**
     * Uses item.group, falls back to item.source, then to empty text. Empty text hides noteView
     * with GONE; any other text shows it. A group that is empty but not null still beats source,
     * so the note is hidden.
     */
    open fun drawNote() {
        val item = item
        var text: CharSequence = ""
        if (item != null) {
            val header = item.group
            text =
                header ?: (item.source ?: "")
        }

        if (text.isEmpty()) {
            if (noteView != null) {
                noteView!!.visibility = View.GONE
            }
        } else {
            if (noteView != null) {
                noteView!!.visibility = View.VISIBLE
            }
            if (noteView != null) {
                noteView!!.text = text
            }
        }
    }

    /**
     * item is needed only when valueView exists; without the view the call just logs.
     */
    open fun drawParameterValue(value: String?) {
        Logger2.verbose(
            this.TAG,
            String.format("drawParameterValue: %s", value)
        )
        if (valueView != null) {
            var display = value
            // Decimal display types are shown with the locale's decimal separator.
            val ordinal = item!!.displayType.ordinal
            // Only ordinals 1 and 8 are converted. With a ',' separator, "36.6" is shown as
            // "36,6"; with a '.' separator, the text is left as it is.
            if ((ordinal == 1 || ordinal == 8)
                && display != null && display.contains(".")
                && (decimalSeparator == null || decimalSeparator != '.')
            ) {
                val separator = decimalSeparator
                display = display.replace('.', separator ?: '.')
            }
            valueView!!.text = display
        } else {
            Logger2.verbose(this.TAG, "viewParameterValue: WARN: No view found")
        }
    }

    /**
     * The unit is read before the view check, so item must be set even when unitView is missing.
     */
    fun drawParameterUnit() {
        val unit = item!!.unit
        if (unitView != null) {
            unitView!!.text = unit
        } else {
            Logger2.verbose(this.TAG, "viewParameterUnit: WARN: No view found")
        }
    }

    open fun setInitialValue(value: String?) {
        setOriginalValue(value)
    }

    /**
     * helpView is shown only when hasThreshold is exactly true; false or null hide it with GONE.
     * displayLabel then goes into nameView.
     */
    fun drawParameterName() {
        val item = item!!
        if (item.hasThreshold == true) {
            if (helpView != null) {
                helpView!!.visibility = View.VISIBLE
            }
        } else {
            if (helpView != null) {
                helpView!!.visibility = View.GONE
            }
        }

        val label = if (item != null) item.displayLabel else ""
        if (nameView != null) {
            nameView!!.text = label
        } else {
            Logger2.verbose(
                this.TAG,
                "drawParameterName: objViewParameterName: WARN: No view found"
            )
        }
    }

    /**
     * Hides the refresh container and writes default_not_used into the unit-change and elapsed
     * views. builder must be non-null whenever either view exists, and a null app context passes
     * null text to them.
     */
    fun resetElapsed() {
        if (refreshContainer != null) {
            refreshContainer!!.visibility = View.GONE
        }
        if (unitChangeView != null) {
            unitChangeView!!.text = builder!!.getAppContext()?.getString(
                R.string.default_not_used
            )
        }
        if (elapsedView != null) {
            elapsedView!!.text = builder!!.getAppContext()?.getString(
                R.string.default_not_used
            )
        }
    }

    /**
     * Formats item.relativeTime with item_elapsed and passes the result to setElapsed. Nothing
     * changes when the context is null or relativeTime is empty, so any earlier elapsed text stays
     * on screen.
     */
    fun showElapsedTime() {
        val appContext = builder!!.getAppContext()
        if (appContext != null) {
            val value = item!!.relativeTime
            if (value.length > 0) {
                setElapsed(
                    String.format(appContext.getString(R.string.item_elapsed), value)
                )
            }
        }
    }

    /**
     * Reverses resetElapsed: it shows the container, hides unit-change, and shows elapsedView with
     * the text. An empty string hides elapsedView instead.
     */
    fun setElapsed(value: String) {
        if (refreshContainer != null) {
            refreshContainer!!.visibility = View.VISIBLE
        }
        if (unitChangeView != null) {
            unitChangeView!!.visibility = View.GONE
        }
        if (elapsedView != null) {
            if (value.isEmpty()) {
                if (elapsedView != null) {
                    elapsedView!!.visibility = View.GONE
                }
            } else {
                if (elapsedView != null) {
                    elapsedView!!.text = value
                }
                if (elapsedView != null) {
                    elapsedView!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * If layoutResId is zero or inflation yields null, it logs and returns before binding any
     * view, so the row stays unbound. Views are looked up before the draw call that reads them,
     * and the row is added to the container last.
     */
    open fun renderRow(fragment: VitalsBaseFragment3, planItemViewGroup: View) {
        Logger2.verbose(
            this.TAG,
            String.format("renderRow: item=%s", item)
        )

        // From API N the configuration holds a locale list, which goes to
        // FormatHelper.getFirstLocale; older versions expose a single locale.
        locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FormatHelper.getFirstLocale(builder!!.getAppContext()!!.resources.configuration.locales)
        } else {
            builder!!.getAppContext()!!.resources.configuration.locale
        }

        // For example, a German locale gives ',' and an English one gives '.'.
        decimalSeparator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
        // planItemViewGroup must be a LinearLayout, or this cast throws ClassCastException.
        val container = planItemViewGroup as LinearLayout

        if (layoutResId == 0) {
            Logger2.warn(this.TAG, "renderRow: WARN: invalid layout resourceId!")
            return
        }

        // attachToRoot is false, so the container's layout params apply but the view joins the
        // container only at the end.
        val newItem =
            fragment.activity!!.layoutInflater.inflate(layoutResId, container, false)
            ?: run {
                Logger2.warn(
                    this.TAG,
                    "renderRow: WARN: error in layout! must check"
                )
                return
            }

        placeholderView = newItem.findViewById(R.id.loading_text_view)
        if (placeholderView != null) {
            placeholderView!!.visibility = View.GONE
        }

        rowView = newItem

        val onLayoutChangeListener = DispatchListener(8, this)
        ToastUtils.runWhenReady(null, Runnable { onLayoutChangeListener.onLayoutReady() }, newItem)

        placeholderView = newItem.findViewById(R.id.loading_text_view)
        if (placeholderView != null) {
            placeholderView!!.visibility = View.GONE
        }

        // Only layouts with refresh_button get the elapsed views looked up and the device click
        // listeners installed. Other layouts keep whatever refreshContainer, unitChangeView and
        // elapsedView held before.
        val refreshButtons = newItem.findViewById<View?>(R.id.refresh_button)
        if (refreshButtons == null) {
            Logger2.verbose(
                this.TAG,
                "renderRow: refresh buttons container not found in this layout"
            )
        } else {
            refreshContainer = newItem.findViewById(R.id.refresh_container)
            unitChangeView = newItem.findViewById<TextView?>(R.id.unit_change)
            elapsedView = newItem.findViewById<TextView?>(R.id.elapsed)
            if (elapsedView != null) {
                elapsedView!!.visibility = View.VISIBLE
            }
            if (unitChangeView != null) {
                unitChangeView!!.visibility = View.VISIBLE
            }

            if (unitChangeView == null) {
                Logger2.warn(this.TAG, "renderRow: WARN: view UnitChange is null!")
            }
            if (elapsedView == null) {
                Logger2.warn(this.TAG, "renderRow: WARN: view Elapsed is null!")
            }

            val relativeTime = item!!.relativeTime
            if (relativeTime.length > 0) {
                setElapsed(
                    String.format(
                        fragment.context!!.getString(R.string.item_elapsed),
                        relativeTime
                    )
                )
            }

            // These lookups are not null-checked, so any layout with refresh_button must also
            // contain device_refresh_button and device_reset_button.
            val deviceRefreshButton = newItem.findViewById<View>(R.id.device_refresh_button)
            // Kind 0 requests a dated default value; kind 1 clears the drawn value and the elapsed
            // display.
            deviceRefreshButton.setOnClickListener(RowClickListener(this, 0))

            val deviceResetButton = newItem.findViewById<View>(R.id.device_reset_button)
            deviceResetButton.setOnClickListener(RowClickListener(this, 1))
        }

        val item = item
        // The refresh buttons show only for a displayable item when the row is not in edit mode.
        if (item != null && item.isDisplayable && !editMode) {
            refreshButtons?.visibility = View.VISIBLE
        } else {
            refreshButtons?.visibility = View.GONE
        }

        val deviceRefreshContainer = newItem.findViewById<View?>(R.id.device_refresh_container)
        if (deviceRefreshContainer != null) {
            // A conditional row is drawn shown, so it counts as shown (refreshHidden true, its
            // value saved) until updateVisibility hides it. Layouts without the container leave
            // the flag at its previous value, which is initially true.
            if (item != null && item.hasQuantity) {
                deviceRefreshContainer.visibility = View.VISIBLE
            } else {
                deviceRefreshContainer.visibility = View.GONE
                refreshHidden = true
            }
        }

        // Each view is bound just before the draw call that reads its field.
        helpView = newItem.findViewById<View?>(R.id.help_button)
        noteView = newItem.findViewById<TextView?>(R.id.item_note)
        drawNote()

        unitView = newItem.findViewById<TextView?>(R.id.uom_display)
        drawParameterUnit()

        nameView = newItem.findViewById<TextView?>(R.id.parameter_name)
        drawParameterName()

        valueView = newItem.findViewById<EditText?>(R.id.parameter_value)
        // A stored last value wins, as after a restart. Otherwise item.value is drawn, stored as
        // the last value and recorded as the original value.
        if (lastValue.length > 0) {
            drawParameterValue(lastValue)
        } else {
            drawParameterValue(item!!.value)
            setLastValue(item!!.value)
            setInitialValue(item!!.value)
        }

        val commentView = newItem.findViewById<View?>(R.id.bt_reason_comment)
        commentButton = commentView
        if (commentView != null) {
            val currentBuilder = builder
            if (currentBuilder != null) {
                commentView.setOnClickListener(ClickHandler(21, currentBuilder))
            }
            // The button becomes visible only when item.isVisible is explicitly false; true or
            // null keep it invisible.
            setUnitVisible(!(item!!.isVisible ?: true))
        }

        container.addView(rowView)
    }

    /**
     * Follows the same edit-mode and error rules as updateItemFromSubItem. Otherwise errorText is
     * cleared, then set from defaultResult.Value (null becomes empty), and true is returned. The
     * drawn value is left alone.
     */
    open fun updateItemWithDefaultValue(
        datasetItemID: String?,
        unit: String?,
        defaultResult: DatedDefaultValueItemDTO?,
        error: ValidationResult?
    ): Boolean {
        SavedStateHelpers.logInfo(
            "updateItemWithDefaultValue: datasetItemID=%s",
            1,
            "c",
            arrayOf<Any?>(datasetItemID)
        )

        if (editMode) {
            Logger2.warn("c", "updateItemWithDefaultValue: edit mode detected")
            return true
        }

        if (error != null) {
            val message = error.formatMessage()
            SavedStateHelpers.logWarn(
                "updateItemWithDefaultValue: error detected %s",
                1,
                "c",
                arrayOf<Any?>(message ?: "")
            )
            return false
        }

        errorText = ""

        if (defaultResult != null) {
            val value = defaultResult.Value
            errorText = value ?: ""
        }

        return true
    }

    fun getBuilder(): DatasetController? {
        return if (this.builder != null) {
            this.builder!!
        } else {
            null
        }
    }

    companion object {
        const val DEFAULT_FLAG: Int = 0
    }
}
