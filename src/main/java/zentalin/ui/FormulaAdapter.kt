/*
 * Shows alarm formulas as rows, one FormulaViewHolder per entry of formulas. Binding copies an
 * item's level, paused flag, code, text and error state into the row. It attaches click,
 * long-click and text listeners that carry the item, and hands uiListener, the item and activity
 * to the row's formula group. uiListener and activity are set from outside; activity must be
 * non-null before any row is bound, and it also decides whether the value field can be edited.
 */
package zentalin.ui

import com.dorsaza.app.digistatmobile.R
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.alarm.rule.AlarmFormula
import app.alarm.rule.ErrorType
import app.alarm.rule.FormulaActionHandler
import app.archive.Logger2
import recycler.BaseRecyclerAdapter
import app.cynelio.domain.DomainClickListener
import app.cdss.model.Priority
import app.dragdrop.FormulaLongClickListener
import app.vitals.row.CallbackDispatcher
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity

/**
 * Adapter for managing alarm formulas in a CDSS configuration screen.
 */
class FormulaAdapter : BaseRecyclerAdapter(), ClassDescriptorRef {

    @JvmField val tag: String = FormulaAdapter::class.java.simpleName

    internal var formulas = arrayListOf<AlarmFormula>()
    @JvmField
    internal var uiListener: FormulaActionHandler? = null
    @JvmField
    var activity: CCActivity? = null

    /**
     * Every row has one type, so onCreateViewHolder always inflates the same layout into a
     * FormulaViewHolder.
     */
    override fun getItemViewType(position: Int): Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = SavedStateHelpers.inflateViewChecked(parent, "parent", R.layout.item_cdss_rule_value, parent, false)
        return FormulaViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = (holder as ItemHolder)
        val item = formulas[position]

        val msg = String.format("onBindViewHolder: position: %d, holder: %s, item: %s", position, viewHolder.javaClass.simpleName, item)
        Logger2.verbose(tag, msg)

        if (viewHolder is FormulaViewHolder) {

            // Configure priority toggle buttons
            val clickListenerLow = PriorityClickListener(this, viewHolder, item, 0)
            // Each control gets a PriorityClickListener bound to this adapter, the holder and the
            // current item, with codes 0 to 2 for the toggles and 3 for the switch; they are
            // recreated on every bind, so a recycled row acts on its new item.
            viewHolder.lowToggle.setOnClickListener(clickListenerLow)

            val clickListenerMedium = PriorityClickListener(this, viewHolder, item, 1)
            viewHolder.mediumToggle.setOnClickListener(clickListenerMedium)

            val clickListenerHigh = PriorityClickListener(this, viewHolder, item, 2)
            viewHolder.highToggle.setOnClickListener(clickListenerHigh)

            val negateListener = PriorityClickListener(this, viewHolder, item, 3)
            viewHolder.negateSwitch.setOnClickListener(negateListener)

            // Checked means not paused, so a paused formula shows its switch off.
            viewHolder.negateSwitch.isChecked = !item.paused

            // Set alarm level highlighting
            when (item.getAlarmLevel()) {
                // Exactly one toggle is checked to match the stored level, and that level is
                // passed back through uiListener, if set, on each bind; NONE changes neither the
                // toggles nor the listener.
                Priority.LOW -> {
                    viewHolder.lowToggle.isChecked = true
                    viewHolder.mediumToggle.isChecked = false
                    viewHolder.highToggle.isChecked = false
                    uiListener?.applyAlarmLevel(item, Priority.LOW)
                }
                Priority.MEDIUM -> {
                    viewHolder.lowToggle.isChecked = false
                    viewHolder.mediumToggle.isChecked = true
                    viewHolder.highToggle.isChecked = false
                    uiListener?.applyAlarmLevel(item, Priority.MEDIUM)
                }
                Priority.HIGH -> {
                    viewHolder.lowToggle.isChecked = false
                    viewHolder.mediumToggle.isChecked = false
                    viewHolder.highToggle.isChecked = true
                    uiListener?.applyAlarmLevel(item, Priority.HIGH)
                }
                Priority.NONE -> {}
            }

            // Set formula name and value
            viewHolder.watcher = null
            // watcher was cleared just above and is set again only after setText, so while the
            // text is replaced the holder holds no dispatcher for any item.
            val name = item.code
            viewHolder.titleText.text = name
            val value = item.text

            viewHolder.valueInput.apply {
                setText(value)
                // Editable only with an attached activity that allows editing in its current
                // editMode; with no activity the field is disabled.
                isEnabled = activity?.let { it.canEdit(it.editMode) } ?: false
                val err = item.device
                // The empty-input error is shown only for a non-null device whose errorType is
                // ALARM_TEXT; otherwise any error left from a previously bound item is cleared.
                if (err != null) {
                    if (err.errorType == ErrorType.ALARM_TEXT) {
                        error = viewHolder.itemView.context.getString(R.string.uc_empty_input)
                    } else {
                        error = null
                    }
                } else {
                    error = null
                }
            }

            viewHolder.watcher = CallbackDispatcher(21,item)

            // Setup detail button
            viewHolder.detailsButton.setOnClickListener(DomainClickListener(7, this, item))

            // Enable long click for formula drag support
            viewHolder.token1.setOnLongClickListener(FormulaLongClickListener())
            viewHolder.token2.setOnLongClickListener(FormulaLongClickListener())
            viewHolder.token3.setOnLongClickListener(FormulaLongClickListener())
            viewHolder.token4.setOnLongClickListener(FormulaLongClickListener())
            viewHolder.token5.setOnLongClickListener(FormulaLongClickListener())

            // Set formula content into container view group
            viewHolder.formulaGroup.apply {
                // Inside apply these names resolve to formulaGroup's own properties, so the
                // adapter's values are copied onto the group; activity!! throws while the adapter
                // has no activity.
                uiListener = this@FormulaAdapter.uiListener
                setFormula(item)
                activity = this@FormulaAdapter.activity!!
            }
        }
    }

    override fun getItemCount(): Int {
        val ret = formulas.size
        val msg = String.format("getItemCount: ret: %d", ret)
        Logger2.verbose(tag, msg)
        return ret
    }
}
