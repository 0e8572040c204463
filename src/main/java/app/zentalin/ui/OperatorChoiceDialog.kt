/*
 * Lets the user choose how conditions are joined, AND or OR, from a two-entry spinner. onCreate
 * builds the spinner with uppercased labels and preselects the entry that matches operator. It
 * attaches an ItemSelectListener with code 2, plus DialogButtonListeners with code 1 for OK and
 * code 0 for cancel. Since setCancelable(false) blocks back-press and outside-touch dismissal,
 * closing depends on its buttons' handlers.
 */
package app.zentalin.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.alarm.rule.JoinOperator
import app.dialog.ResultCallback
import app.archive.Logger2
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import identity.ui.ItemSelectListener
import java.util.Locale

class OperatorChoiceDialog(activity: CCActivity, operator: JoinOperator?) : Dialog(activity) {
    private val TAG: String = DeviceMonitorDialog::class.java.simpleName
    val logTag: String get() = TAG
    /**
     * The initial choice from the constructor; null selects the AND entry.
     */
    @JvmField var operator: JoinOperator? = operator
    @JvmField var listener: ResultCallback? = null

    init {
        setCancelable(false)
        setOwnerActivity(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.operator_choice_dialog)
        Logger2.debug(TAG, "onCreate")
        try {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val okButton = findViewById<View>(R.id.ok_button)
        okButton.setOnClickListener(DialogButtonListener(this, 1))

        Logger2.verbose(TAG, "setupSpinnerIntervals")
        val options = ArrayList<String>()
        val spinner = findViewById<Spinner>(R.id.spinner_operator)
        common.ToastUtils.applySpinnerStyle(spinner)
        // Locale.ROOT keeps the uppercasing independent of the device locale, so letters such as i
        // are not turned into locale-specific forms.
        val firstOption = context.getString(R.string.condition_and).uppercase(Locale.ROOT)
        val secondOption = context.getString(R.string.condition_or).uppercase(Locale.ROOT)
        // Position 0 is AND and position 1 is OR, which the selection below depends on.
        options.addAll(listOf(firstOption, secondOption))
        val arrayAdapter = ArrayAdapter(
            spinner.context,
            R.layout.spinner_list_item_right,
            options
        )
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = arrayAdapter
        spinner.onItemSelectedListener = ItemSelectListener(this, 2)

        // Only OR selects position 1; AND, null and any other JoinOperator fall back to position
        // 0.
        if (operator === JoinOperator.OR) {
            spinner.setSelection(1)
        } else {
            spinner.setSelection(0)
        }

        val cancelButton = findViewById<View>(R.id.cancel_button)
        cancelButton.setOnClickListener(DialogButtonListener(this, 0))
    }
}
