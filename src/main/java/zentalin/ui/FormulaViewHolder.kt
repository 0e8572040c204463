/*
 * Holds the views of one alarm formula row: three level toggles, a pause switch, the name and
 * value fields, a details button, five token slots, and a formula group with a drop zone. The
 * holder registers itself with the formula group for drag-and-drop and adapter callbacks, and with
 * the value field's text listener. FormulaAdapter fills the views and replaces watcher on every
 * bind.
 */
package zentalin.ui

import com.dorsaza.app.digistatmobile.R
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.widget.SwitchCompat
import app.dragdrop.DragNDropAction
import app.dragdrop.FormulaAdapterListener
import app.recording.TextChangeListener
import app.vitals.row.CallbackDispatcher
import com.dorsaza.app.digistatmobile.modules.zentalin.ui.formula.CCFormulaViewGroup

/**
 * ViewHolder for alarm formulas.
 */
class FormulaViewHolder(containerView: View) : ItemHolder(containerView), DragNDropAction, FormulaAdapterListener {

    // Priority toggle buttons
    @JvmField val lowToggle = containerView.findViewById<ToggleButton>(R.id.tb_low_level)
    @JvmField val mediumToggle = containerView.findViewById<ToggleButton>(R.id.tb_medium_level)
    @JvmField val highToggle = containerView.findViewById<ToggleButton>(R.id.tb_high_level)

    // Formula title and details
    val titleText = containerView.findViewById<TextView>(R.id.tx_rule_name)
    val valueInput = containerView.findViewById<EditText>(R.id.tx_rule_value)
    val detailsButton = containerView.findViewById<View>(R.id.ic_detail)

    /**
     * Declared nullable, so FormulaDragListener reaches it only through a safe call.
     */
    val hintView: View? = containerView.findViewById(R.id.hint_empty_formula)

    // Formula tokens (5 draggable slots)
    val token1 = containerView.findViewById<View>(R.id.operator1)
    val token2 = containerView.findViewById<View>(R.id.operator2)
    val token3 = containerView.findViewById<View>(R.id.value1)
    val token4 = containerView.findViewById<View>(R.id.value2)
    val token5 = containerView.findViewById<View>(R.id.operator3)

    // Drag-and-drop elements
    val formulaGroup: CCFormulaViewGroup = containerView.findViewById(R.id.alarmLayout)
    val dropZone: View = containerView.findViewById(R.id.drop_operator)

    @JvmField val negateSwitch: SwitchCompat = containerView.findViewById(R.id.switch_formula)

    /**
     * FormulaAdapter sets this to null and then to a new dispatcher for the bound item on each
     * bind.
     */
    var watcher: CallbackDispatcher? = null

    /**
     * The drop zone's listener keeps a reference to this holder so that it can hide the zone and
     * restore hintView when a drag ends.
     */
    init {
        formulaGroup.setDragNDropActionListener(this)
        formulaGroup.formulaAdpListener = this

        // Attach custom drag listener to handle drops on the drop zone
        dropZone.setOnDragListener(FormulaDragListener(this))

        // Setup text change callback for formula value input
        valueInput.addTextChangedListener(TextChangeListener(7,this))
    }
}
