/*
 * Shows a list of ItemData entries as EntryViewHolder rows inflated from item_device. For each
 * entry, binding fills six formatted threshold fields and enables them according to the activity's
 * edit permission. It limits typing to digits, the locale's decimal separator and a minus sign,
 * and picks an icon from the device type. Rows are reset to a plain border and then marked
 * wherever the item's error flags are set. activity must be assigned before any row is bound.
 */
package zentalin.ui

import com.dorsaza.app.digistatmobile.R
import android.content.Context
import android.text.InputFilter
import android.text.method.DigitsKeyListener
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.cynelio.domain.DomainClickListener
import app.cdss.items.ItemData
import app.cdss.items.ItemFlags
import app.dataset.Tools
import app.dataset.details.CallbackHolder
import app.ui.filters.DecimalInputFilter
import recycler.BaseRecyclerAdapter
import app.reflect.model.BitmapSaver
import app.version3.DeviceType
import app.vitals.row.CallbackHandler
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Locale

class ReadingAdapter(data: ArrayList<Any>) : BaseRecyclerAdapter(), ClassDescriptorRef {

    /**
     * This is the constructor's list itself, not a copy. Changes made through either reference are
     * what getItemCount and onBindViewHolder see.
     */
    val items: ArrayList<Any> = data
    var activity: CCActivity? = null
    var config: CallbackHandler? = null
    var compactIcons: Boolean = false
    val tag = ReadingAdapter::class.java.simpleName
    /**
     * Read once from the default locale when the adapter is created. onBindViewHolder builds the
     * accepted character set from it.
     */
    var decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).decimalSeparator

    fun getAppContext(): Context? {
        return if (activity != null) activity!!.applicationContext else null
    }

    /**
     * Every position returns view type 0, so onCreateViewHolder ignores viewType and always builds
     * an EntryViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = androidx.savedstate.SavedStateHelpers.inflateViewChecked(parent, "parent", R.layout.item_device, parent, false)
        return EntryViewHolder(view)
    }

    /**
     * Expects an ItemHolder and an ItemData at items[position]; either cast throws
     * ClassCastException otherwise. Holders that are not EntryViewHolder are logged but not
     * filled. getAppContext()!! throws when activity is null.
     */
    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = baseHolder as ItemHolder
        val item = items[position] as ItemData

        val msg = String.format("onBindViewHolder: position: %d, holder: %s, item: %s", position, holder.javaClass.simpleName, item)
        Logger2.verbose(tag, msg)

        if (holder is EntryViewHolder) {
            // dataHolder is cleared before the fields are refilled and set to the new item only
            // after the text and enabled states are written. During those setText calls the holder
            // is tied to neither the previous item nor the new one.
            holder.dataHolder = null
            holder.titleView.setText(String.format("%s (%s)", item.parameterName, item.unitName))
            holder.fieldOne.setText(BitmapSaver.formatValue(getAppContext()!!, item.lowHigh))
            holder.fieldTwo.setText(BitmapSaver.formatValue(getAppContext()!!, item.lowMedium))
            holder.fieldThree.setText(BitmapSaver.formatValue(getAppContext()!!, item.lowLow))
            holder.fieldFour.setText(BitmapSaver.formatValue(getAppContext()!!, item.highLow))
            holder.fieldFive.setText(BitmapSaver.formatValue(getAppContext()!!, item.highMedium))
            holder.fieldSix.setText(BitmapSaver.formatValue(getAppContext()!!, item.highHigh))

            // The title and all six fields get the same value: activity.canEdit for the activity's
            // current editMode, or false when there is no activity.
            holder.titleView.isEnabled = (if (activity != null) activity!!.canEdit(activity!!.editMode) else false)
            holder.fieldOne.isEnabled = (if (activity != null) activity!!.canEdit(activity!!.editMode) else false)
            holder.fieldTwo.isEnabled = (if (activity != null) activity!!.canEdit(activity!!.editMode) else false)
            holder.fieldThree.isEnabled = (if (activity != null) activity!!.canEdit(activity!!.editMode) else false)
            holder.fieldFour.isEnabled = (if (activity != null) activity!!.canEdit(activity!!.editMode) else false)
            holder.fieldFive.isEnabled = (if (activity != null) activity!!.canEdit(activity!!.editMode) else false)
            holder.fieldSix.isEnabled = (if (activity != null) activity!!.canEdit(activity!!.editMode) else false)

            holder.dataHolder = CallbackHolder(22, item)
            holder.dividerView.setOnClickListener(DomainClickListener(8, this, item))

            // Accepts digits, the current decimal separator and a minus sign. With a comma
            // separator, for example, the set is 0123456789,- and one listener instance is shared
            // by all six fields.
            val keyListener = DigitsKeyListener.getInstance("0123456789$decimalSeparator-")
            holder.fieldThree.setKeyListener(keyListener)
            holder.fieldTwo.setKeyListener(keyListener)
            holder.fieldOne.setKeyListener(keyListener)
            holder.fieldFour.setKeyListener(keyListener)
            holder.fieldFive.setKeyListener(keyListener)
            holder.fieldSix.setKeyListener(keyListener)

            // decimal filter
            val decimalFilter = DecimalInputFilter(0)
            // Assigning filters replaces any filters already on each field, and all six fields
            // share this one array.
            val filters = arrayOf<InputFilter>(decimalFilter)
            holder.fieldThree.filters = filters
            holder.fieldTwo.filters = filters
            holder.fieldOne.filters = filters
            holder.fieldFour.filters = filters
            holder.fieldFive.filters = filters
            holder.fieldSix.filters = filters

            val type: DeviceType = DeviceType.fromCode(item.deviceType)

            // icon selection
            if (compactIcons) {
                holder.iconView.setImageResource(Tools.getDefaultIconRes(type))
            } else {
                holder.iconView.setImageResource(Tools.getIconRes(type, false))
            }

            val flags: ItemFlags? = item.errorFlags;

            // Reset every row first, because a recycled holder keeps the previous item's
            // backgrounds and error flags only ever switch rows to the error mark. Null flags
            // leave all rows bordered.
            holder.rowOne.setBackgroundResource(R.drawable.cc_row_border)
            holder.rowTwo.setBackgroundResource(R.drawable.cc_row_border)
            holder.rowThree.setBackgroundResource(R.drawable.cc_row_border)
            holder.rowFour.setBackgroundResource(R.drawable.cc_row_border)
            holder.rowFive.setBackgroundResource(R.drawable.cc_row_border)
            holder.rowSix.setBackgroundResource(R.drawable.cc_row_border)

            flags?.let{
                // Field and row numbers match: lowHigh is shown in fieldOne and marked on rowOne,
                // and lowLow is in fieldThree and rowThree. For example, with only highMediumError
                // set, rowFive gets cc_row_valid and the other five keep cc_row_border.
                if (it.lowLowError) holder.rowThree.setBackgroundResource(R.drawable.cc_row_valid)
                if (it.lowMediumError) holder.rowTwo.setBackgroundResource(R.drawable.cc_row_valid)
                if (it.lowHighError) holder.rowOne.setBackgroundResource(R.drawable.cc_row_valid)
                if (it.highLowError) holder.rowFour.setBackgroundResource(R.drawable.cc_row_valid)
                if (it.highMediumError) holder.rowFive.setBackgroundResource(R.drawable.cc_row_valid)
                if (it.highHighError) holder.rowSix.setBackgroundResource(R.drawable.cc_row_valid)
            }

        } // EntryViewHolder

    } // onBindViewHolder

    /**
     * Returns the current size of items and logs it at verbose level on each call.
     */
    override fun getItemCount(): Int {
        val ret = items.count()
        val msg = String.format("getItemCount: ret: %d", ret)
        Logger2.verbose(tag, msg)
        return ret
    }


} // ReadingAdapter
