/*
 * Feeds a RecyclerView with one row per RuleItem, picking the row layout from the item's type id
 * and filling it with a label, a value and an editing control. onCreateViewHolder maps type id 3
 * to a text holder, 1 and 2 to a numeric holder, 4 to a checkbox holder and 5 to a spinner holder.
 * onBindViewHolder then tests the holder's class to fill the matching controls. Every control is
 * enabled only through hostActivity.canEdit(editMode), and numeric rows dereference hostActivity
 * unconditionally.
 */
package zentalin.ui

import recycler.BaseRecyclerAdapter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.cynelio.domain.ClickHandler
import app.cdss.model.DataType
import app.cdss.model.LabeledValue
import app.cdss.model.RuleItem
import app.collections.ViewUtils
import app.reflect.model.BitmapSaver
import app.vitals.row.CallbackDispatcher
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import app.ui.filters.DecimalInputFilter
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class FormAdapter(val items: List<RuleItem>) : BaseRecyclerAdapter(), FormListener {

    val logTag = FormAdapter::class.java.simpleName
    /**
     * Read once from the default locale when the adapter is built, and used for the decimal key
     * listener; for example, it is ',' in locales that write 1,5.
     */
    var decimalSeparator =
        DecimalFormatSymbols.getInstance(Locale.getDefault()).decimalSeparator
    /**
     * When this is null, every control is disabled at bind time, but numeric rows require it to be
     * non-null.
     */
    var hostActivity: CCActivity? = null

    override fun getItemCount(): Int {
        val ret = items.size
        val msg = String.format("getItemCount: ret: %d", ret)
        Logger2.verbose(logTag, msg)
        return ret
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return item.type.id
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Every holder from onCreateViewHolder must be a PlainHolder or this cast throws. The four
        // checks below are independent ifs, so only the holder's class decides which block runs.
        val defHolder = holder as PlainHolder
        val ruleItem = items[position]
        val msg = String.format(
            "onBindViewHolder: position: %d, holder: %s, item: %s",
            position, defHolder::class.java.simpleName, ruleItem
        )
        Logger2.verbose(logTag, msg)

        if (defHolder is TextInputViewHolder) {
            val key = ruleItem.key
            val label = ruleItem.label
            // A blank label falls back to the key; for example, label "" with key "temp" shows
            // "temp".
            val display = label.ifEmpty { key }
            defHolder.label.text = display

            // pendingEdit stays null while setText runs and points at this row's item only after
            // the new value is in place. This way a recycled holder never refers to the previous
            // item during the update.
            defHolder.pendingEdit = null
            val value = ruleItem.value

            val autoText = defHolder.input
            autoText.setText(value)

            val oHost = hostActivity
            autoText.isEnabled = oHost?.canEdit(oHost.editMode) ?: false


            defHolder.pendingEdit = CallbackDispatcher(19, ruleItem)
        }

        if (defHolder is EditableViewHolder) {

            val key = ruleItem.key
            val label = ruleItem.label
            val display = label.ifEmpty { key }
            defHolder.label.text = display

            defHolder.pendingEdit = null

            val oHost = hostActivity
            val oContext = oHost?.applicationContext

            val value = ruleItem.value
            val edValue = defHolder.input
            if (null !== oContext) {
                edValue.setText(BitmapSaver.formatValue(oContext, value))
            } else edValue.setText(value)

            val keyValueError = ruleItem.state

            var maxValue: Double? = null
            var minValue: Double? = null

            // Throws if hostActivity is null, so numeric rows can be bound only once the activity
            // is attached.
            val abHost = hostActivity!!
            val appContext = abHost.applicationContext

            // Cleared on every bind because a recycled view keeps the error of the row it showed
            // before.
            edValue.error = null

            // If a maximum value is specified
            maxValue = ruleItem.maxValue

            // If a minimum value is specified
            minValue = ruleItem.minValue

            val oParent = defHolder.container
            // The error text depends on the bounds. Both present use the range message with low
            // and high; only a maximum uses error_min_range_fmt with that maximum; only a minimum
            // uses error_max_range_fmt with that minimum; neither keeps the generic invalid
            // message. For example, min 0 and max 100 fill the range format with the formatted 0
            // and 100.
            if (null != keyValueError) {
                if (keyValueError.inError) {
                    val sLowest = if (minValue != null)
                        BitmapSaver.formatNumber(minValue, appContext)
                    else ""
                    val sHighest = if (maxValue != null)
                        BitmapSaver.formatNumber(maxValue, appContext)
                    else ""
                    var sError = oParent.context.getString(R.string.error_status_invalid)


                    if (sLowest.isEmpty() || sHighest.isEmpty()) {
                        if (sLowest.isEmpty()) {
                            if (sHighest.isNotEmpty()) {
                                sError =
                                    oParent.context.getString(R.string.error_min_range_fmt)
                                sError = String.format(sError, sHighest)
                            }
                        } else {
                            sError =
                                oParent.context.getString(R.string.error_max_range_fmt)
                            sError = String.format(sError, sLowest)
                        }
                    } else {
                        sError = oParent.context.getString(R.string.error_range_fmt)
                        sError = String.format(sError, sLowest, sHighest)
                    }
                    edValue.error = sError
                }
            }

            defHolder.pendingEdit = CallbackDispatcher(19, ruleItem)

            val dataType = ruleItem.type
            if (dataType === DataType.NUMERIC_DECIMAL) {
                // Decimal rows accept only digits, the locale's separator and a minus sign, for
                // example "0123456789.-" where the separator is a dot. Assigning filters replaces
                // any filters the view already had.
                edValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_CLASS_NUMBER)
                edValue.setKeyListener(DigitsKeyListener.getInstance("0123456789$decimalSeparator-"))
                edValue.filters = arrayOf(DecimalInputFilter(0))
            }
            if (dataType === DataType.NUMERIC) {
                edValue.inputType = InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_CLASS_NUMBER
            }

            edValue.isEnabled =
                hostActivity?.let { it.canEdit(it.editMode) } ?: false

            val displayValue = defHolder.unitLabel
            // The unit label shows the allowed range whenever at least one bound exists and is
            // hidden otherwise. A missing lower bound prints "-∞" and a missing upper bound prints
            // "∞".
            if (null != maxValue || null != minValue) {
                displayValue.visibility = View.VISIBLE
                val min =
                    if (null != maxValue) BitmapSaver.formatNumber(
                        maxValue,
                        hostActivity!!.applicationContext
                    ) else "∞"
                val max =
                    if (null != minValue) BitmapSaver.formatNumber(
                        minValue,
                        hostActivity!!.applicationContext
                    ) else "-∞"

                val format = oParent.context.getString(R.string.range_fmt)
                // Slot 0 receives the formatted minValue (held in max) and slot 1 the formatted
                // maxValue (held in min). For example, min null and max 50 pass "-∞" and the
                // formatted 50 to range_fmt.
                ViewUtils.setFormattedText(arrayOfNulls<Any>(2).apply {
                    set(0, max)
                    set(1, min)
                }, 2, format, displayValue)


            } else displayValue.visibility = View.GONE

        }


        if (defHolder is OptionViewHolder) {

            val key = ruleItem.key
            val label = ruleItem.label
            val display = label.ifEmpty { key }
            defHolder.label.text = display

            val curVal = ruleItem.value
            // Only "1" or "true", ignoring case, checks the box: "TRUE" is checked, while "yes",
            // "0" or an empty value is not.
            val bChecked =
                curVal.equals("1", true) || curVal.equals("true", true)

            val checkResult = defHolder.checkBox
            checkResult.isChecked = bChecked

            checkResult.isEnabled =
                hostActivity?.let { it.canEdit(it.editMode) } ?: false

            checkResult.setOnClickListener(ClickHandler(9, ruleItem))
        }

        if (defHolder is SpinnerViewHolder) {

            val key = ruleItem.key
            val label = ruleItem.label
            val display = label.ifEmpty { key }
            defHolder.label.text = display

            defHolder.item = ruleItem

            val curVal = ruleItem.value

            val listData = ruleItem.listData

            // A blank leading entry is inserted when the first entry has any non-empty code, label
            // or detail. The insertion changes the item's own listData in place, so it persists
            // beyond this bind.
            if (listData.isNotEmpty()) {
                //Check if the first item is empty, If not insert a dummy
                val headerItem = listData[0]
                if (headerItem.code.isNotEmpty() || headerItem.label.isNotEmpty() || headerItem.detail.isNotEmpty()) {
                    listData.add(0, LabeledValue())
                }
            }

            val labels = arrayOfNulls<String>(listData.size)

            val map = HashMap<Int, LabeledValue>()

            var detail: LabeledValue? = null

            val rels: MutableList<LabeledValue> = ArrayList()
            for (option in listData) {
                if (option.code == curVal) rels.add(option)
            }
            var iIndex = 0
            if (rels.size > 0) {
                detail = rels[0]
            }

            var index = 0
            // labels and map share positions, so spinner position n shows labels[n] and maps back
            // to map[n].
            for (idx in listData.indices) {
                val item = listData[idx]
                map[idx] = item
                labels[idx] = listData[idx].label
            }

            // Without a match, index stays 0, which is the first entry, or the blank one if it was
            // inserted above.
            if (null != detail) {
                for (entry in map.entries) {
                    if (entry.value.code == detail.code) {
                        iIndex = entry.key
                    }
                }
                index = iIndex
            }

            //Get the view

            val spResult = defHolder.spinner
            val abCtx = spResult.context

            // Initialize the dropdown adapter
            val arrayAdapter = ArrayAdapter(abCtx, R.layout.sp_spinner_item, labels)
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            spResult.adapter = arrayAdapter
            spResult.setSelection(index)
            // The listener receives the holder and the position-to-entry map built above.
            spResult.onItemSelectedListener = SpinnerSelectionListener(defHolder, map)

            //Set the spinner status
            spResult.isEnabled =
                hostActivity?.let { it.canEdit(it.editMode) } ?: false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        val view = inflater.inflate(R.layout.sp_config_category_item, parent, false)
        // This PlainHolder on the category layout is built on every call but returned only for
        // view types without a case below.
        val defHolder = PlainHolder(view)

        val item = DataType.UNKNOWN
        return when (viewType) {

            3 -> {
                val dataView = inflater.inflate(R.layout.sp_config_category_item, parent, false)
                TextInputViewHolder(dataView)
            }
            // Type ids 1 and 2 share the decimal layout, and the bind step sets the input type per
            // DataType.
            2, 1 -> {
                val dataView = inflater.inflate(R.layout.sp_form_data_decimal_item, parent, false)
                EditableViewHolder(dataView)
            }
            4 -> {
                val dataView = inflater.inflate(R.layout.sp_form_option_item, parent, false)
                OptionViewHolder(dataView)
            }
            5 -> {
                val dataView = inflater.inflate(R.layout.sp_form_data_spinner_item, parent, false)
                SpinnerViewHolder(dataView)
            }
            else -> defHolder

        }
    }
}
