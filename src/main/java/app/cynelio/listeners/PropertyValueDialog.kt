/*
 * A dialog in which the user types a new value for one CaptionedField. onCreate wires up the
 * layout, shows the label and unit, and attaches a TextChangeListener. updateConfirmButton copies
 * the typed text into property.caption and enables the confirm button only when the text is a real
 * difference. Both image buttons use CancelActionListener, with modes 0 and 1, and changeListener
 * is left for callers to assign.
 */
package app.cynelio.listeners

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.archive.Logger2
import app.dialog.ResultCallback
import app.model.display.CaptionedField
import app.recording.TextChangeListener
import helpers.ToastUtils
import com.dorsaza.app.digistatmobile.R

/**
 * Dialog that changes the value of a property
 */
class PropertyValueDialog(activity: Activity, val property: CaptionedField) : Dialog(activity) {
	val TAG = PropertyValueDialog::class.java.simpleName

	lateinit var originalText :String

	lateinit var viewPropertyName :TextView   // Name of property to change
	lateinit var viewPropertyUnit :TextView
	lateinit var viewPropertyValue :EditText
	lateinit var imgSecondButton :AppCompatImageView

	var changeListener: ResultCallback? = null

	init {
		// The back key and touches outside the dialog do not close it.
		setCancelable(false)
		setOwnerActivity(activity)
	}


	/**
	 * Writes the input into property.caption on every call, so the shared property holds the typed
	 * text even before confirmation. Confirm is enabled only when isChanged holds, the input is
	 * non-empty and the input differs from value. For example, value "10" with input "10" leaves
	 * it disabled.
	 */
	fun updateConfirmButton() {
		property.caption = viewPropertyValue.text.toString()
		// Enable 'Confirm' button?
		val hasDiffs = property.isChanged && viewPropertyValue.text.isNotEmpty() && property.value != property.caption

		imgSecondButton.isEnabled = hasDiffs
	}

	val textWatcher = TextChangeListener(5, this)


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		requestWindowFeature(Window.FEATURE_NO_TITLE)

		setContentView(R.layout.property_change_dialog)

		Logger2.debug(TAG, "onCreate: property=$property")

		try {
			window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

		val firstButton :AppCompatImageView = findViewById(R.id.first_button_start)
		firstButton.setOnClickListener(CancelActionListener(this, 0))

		imgSecondButton = findViewById(R.id.second_button_end)
		imgSecondButton.setOnClickListener(CancelActionListener(this, 1))

		// Built once from label, value and unit before any edit, and used only in the confirmation
		// text below.
		originalText = String.format("%s %s %s", property.label, property.value, property.unit)
		viewPropertyName = findViewById(R.id.tv_property_name)
		viewPropertyValue = findViewById(R.id.et_input)

		viewPropertyUnit = findViewById(R.id.tv_value_unit)

		with(viewPropertyName) {
			setText(property.label)
		}
		with(viewPropertyUnit) {
			setText(property.unit)
		}

		viewPropertyValue.addTextChangedListener(textWatcher)

		// The first call copies whatever the input holds at this moment into property.caption and
		// sets the initial state of the button.
		updateConfirmButton()

		val confirmation = findViewById<TextView>(R.id.tv_confirmation)
		ToastUtils.setText(confirmation, String.format(context.getString(R.string.bcma_value_change_dialog_with_units), originalText))

		window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

	}

}
