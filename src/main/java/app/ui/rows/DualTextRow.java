/*
 * Binds a row of two text fields whose combined value is stored as one string joined by '|'. bind
 * splits lastValue into the fields, wires click and text listeners, and attaches validators built
 * by DgmDispatcher. refresh joins the field texts back into lastValue. onDataChanged compares each
 * field with its own part of the reference value, and the row counts as changed if either part
 * differs.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import static app.archive.Logger2.error;
import static app.archive.Logger2.verbose;
import static app.archive.Logger2.warn;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.dgm.util.DgmDispatcher;
import app.form.ComponentValidationListener;
import common.ToastUtils;
import ui.validation.BaseValidator;
import app.vitalsigns.dataset.VitalSignsBaseFragment;

import java.util.ArrayList;
import java.util.Locale;

public final class DualTextRow extends BaseRowView {
	public static final int	TYPE_DEFAULT		= 0;

	public EditText firstField;
	public EditText secondField;

	public DualTextRow( final int type) {
		super(type);
	}

	@Override
	public void bind( final VitalSignsBaseFragment f, final View view) {
		super.bind(f, view);

		// Both fields come from rowView, which super.bind sets up; the click listeners carry
		// component indexes 0 and 1.
		firstField = rowView.findViewById(R.id.value_1);
		secondField = rowView.findViewById(R.id.value_2);
		firstField.setOnClickListener(new ComponentClickListener(this, 0));
		secondField.setOnClickListener(new ComponentClickListener(this, 1));

		styleField(firstField);
		styleField(secondField);

		// The first field's action moves on to the second field; only the second field's action
		// depends on a following break.
		firstField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		if( getItem().hasFollowingBreak(this)) {
			secondField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else {
			secondField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}

		firstField.addTextChangedListener(valueObserver);
		secondField.addTextChangedListener(valueObserver);

		// both values are stored joined by '|'
		if (lastValue != null && !lastValue.isEmpty()) {
			// split without a limit drops trailing empty parts, so "120|" yields only ["120"]: the
			// first field is filled and a warning is logged. "|80" yields ["", "80"] and fills
			// both fields.
			final String[] ret = lastValue.split("\\|");
			if (ret.length == 2) {
				firstField.setText(ret[0]);
				secondField.setText(ret[1]);
			} else {
				if (ret.length == 1) {
					firstField.setText(ret[0]);
				}
				warn("k", "drawValues: invalid values! " + parameter);
			}
		}
		verbose("k", "prepareValidation");
		final Context context = getItem().getHostContext();
		// Failures while building validators are caught as a whole. Each notifyListeners call is
		// caught on its own, so one failing validator does not stop the others from notifying.
		// Both paths log the error and show the same toast.
		try {
			final DgmDispatcher dispatcher = new DgmDispatcher(context);
			final ArrayList<? extends BaseValidator> validators = dispatcher.attachToDualEditTextView(parameter, firstField, secondField);
			for (final BaseValidator b : validators) {
				b.addListener(getItem().getValidationListener());
				b.addListener(new ComponentValidationListener(this, b, 2));
				try {
					b.notifyListeners();
				} catch (final Exception e) {
					error("k", "prepareValidation: validation update error: " + e.getMessage());
					ToastUtils.showToast(context, context.getString(R.string.validation_error));
				}
			}
		} catch (final Exception e) {
			error("k", "prepareValidation: validation init error: " + e.getMessage());
			ToastUtils.showToast(context, context.getString(R.string.validation_error));
		}
	}

	/**
	 * Detect if entered value has changed, compared to the previous value of the given component.
	 */
	public boolean hasValueChanged(final EditText editText, final int componentIndex) {
		String currentVal = "";
		if (editMode) {
			if (this.hasOriginalValue()) {
				currentVal = this.originalValue;
			}
		} else {
			if (this.hasValue()) {
				currentVal = this.lastValue;
			}
		}

		// When the reference is not two parts, such as "" when there is no value, the whole
		// reference is compared with this one field, and a warning is logged.
		String previousVal = currentVal;
		// validate components
		final String[] ret = previousVal.split("\\|", -1);
		// Only a two-part value is split per component. Trailing empty parts are kept, so "120|"
		// gives "120" and "".
		if (ret.length == 2) {
			previousVal = ret[componentIndex];
		} else {
			warn("k", String.format(Locale.getDefault(),"_hasChanged: WARN: Invalid previous value in edit text component #%d: [%s]", componentIndex, lastValue));
		}

		// For example, with the reference "120|80", component 1 and the field text "85", "80" is
		// compared with "85", which counts as changed.
		final boolean changed = !previousVal.equals(editText.getText().toString());
		verbose("k", String.format("_hasChanged: %s --- previous value=[%s], current value=[%s], original value=[%s]", changed, previousVal, editText.getText(), originalValue));
		return changed;
	}

	/**
	 * Style a particular edit text field.
	 */
	public void styleField( final EditText field) {
		field.setHintTextColor(getItem().getHostContext().getResources().getColor(R.color.themeColorHint));
		field.setInputType(getInputType());
		field.getBackground().setColorFilter(field.getResources().getColor(R.color.themeColorEnabledWidget), PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public void onDataChanged() {
		// Evaluation short-circuits: if the first field changed, the second is not checked or
		// logged.
		setChanged(hasValueChanged(firstField, 0) || hasValueChanged(secondField, 1));
	}

	@Override
	public boolean hasValue() {
		// A lone "|" is what refresh stores for two empty fields, so it counts as no value.
		return lastValue != null && !lastValue.isEmpty() && !lastValue.equalsIgnoreCase("|");
	}

	@Override
	public void refresh() {
		verbose("k", "updateLastValue: changed=" + changed + ", item=" + parameter);

		// A missing field contributes "", and the separator is always added, so two empty fields
		// give "|".
		String currentValue = firstField != null ? firstField.getText().toString() : "";
		currentValue = currentValue + "|";
		if (secondField != null) {
			currentValue = currentValue + secondField.getText().toString();
		}
		setLastValue( currentValue);
	}
}
