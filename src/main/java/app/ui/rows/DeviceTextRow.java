/*
 * Binds one editable text field into a row, tracks whether its text differs from a reference
 * value, and runs a timer-driven controller when a device or score value arrives. bind styles the
 * field, wires the text listeners and creates the UnitTimerController. onParameterValue and
 * updateFromScoreValue restart that controller with a fresh UnitStatus and a UnitChangeListener
 * bound to this row. refresh copies the field text back into lastValue. bind must run before the
 * other methods, because they use textField and deviceParamHandler, which bind sets.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import static app.archive.Logger2.debug;
import static app.archive.Logger2.verbose;
import static app.archive.Logger2.warn;

import android.graphics.PorterDuff;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.motion.MotionUtils;
import app.recording.TextChangeListener;
import app.unit.timer.UnitStatus;
import app.unit.timer.UnitTimerController;
import common.ToastUtils;
import app.vitalsigns.dataset.VitalSignsBaseFragment;

public final class DeviceTextRow extends BaseRowView {
	public static final int	MODE_DEFAULT		= 0;

	public EditText textField;

	public DeviceTextRow( final int baseLayoutId) {
		super( baseLayoutId);
		layoutRes = R.layout.text_group;
	}
	
	@Override
	public void bind( final VitalSignsBaseFragment f, final View view) {
		super.bind(f, view);

		final EditText field = (EditText) valueView;
		// limit maximum width
		final float width = MotionUtils.dpToPixels( getItem().getHostContext(), 80);
		field.setMaxWidth( (int) width);
		field.setHintTextColor(getItem().getHostContext().getResources().getColor(R.color.themeColorHint));
		field.setInputType(getInputType());
		field.setFocusableInTouchMode( true);
		field.getBackground().setColorFilter(f.getResources().getColor(R.color.themeColorEnabledWidget), PorterDuff.Mode.SRC_ATOP);
		
		if( getItem().hasFollowingBreak(this)) {
			field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		} else {
			field.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		
		// Only the row at index 0 asks for focus, so binding gives the keyboard to the first row.
		if( index == 0) {
			field.requestFocus();
		}
		
		// value
		field.addTextChangedListener(valueObserver);
		field.addTextChangedListener(new TextChangeListener(3, this));
		
		textField = field;

		// A selected flag set before binding is applied once and then cleared: the row is marked
		// changed and takes parameter.value as its last value.
		validateInput(field);
		if (selected) {
			setChanged( true);
			selected = false;
			setLastValue(parameter.value);
		}

		debug("d", "createDeviceParamHandler");
		// Each bind replaces the controller, and the value callbacks below use it, so they need a
		// prior bind.
		deviceParamHandler = new UnitTimerController();
	}

	@Override
	public void onDataChanged() {
		// The reference is originalValue in edit mode and lastValue otherwise, and falls back to
		// "" when unset, so an empty field counts as unchanged. For example, in edit mode with
		// originalValue "72", the text "72" is unchanged and "73" is changed.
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

		final String previousVal = currentVal;

		final Editable currentValue = textField.getText();
		final boolean changed = !previousVal.equals(currentValue.toString());
		debug("m", String.format("computeTextChange: %s --- previous value=[%s], current value=[%s]", changed, lastValue, currentValue));
		setChanged(changed);
	}

	@Override
	public boolean onParameterValue(final String dsID, final String unitID, final String unit, final String value, final String indexValue, final String timestamp, final String relTime) {
		verbose("m", "onVSGetParameterValue: datasetItemID=" + dsID + ", value=" + value + ", index value=" + indexValue + ", unit=" + unit + ", unitID=" + unitID);
		// If the base class rejects the value, no timer is started and false is returned.
		if (!super.onParameterValue( dsID, unitID, unit, value, indexValue, timestamp, relTime)) {
			debug("m", "onVSGetParameterValue: exited");
			return false;
		}
		final UnitStatus status = new UnitStatus(unitID, unit, value, timestamp, relTime);

		// The old timer is cleared first, and the listener is added before startTimer so that
		// callbacks raised by the new timer reach this row.
		deviceParamHandler.clearTimer();
		deviceParamHandler.addListener(new UnitChangeListener( this));
		deviceParamHandler.timerEnabled = true;
		deviceParamHandler.startTimer( getItem().getHostActivity(), status);

		// The displayed value is the one the status reports, not the raw argument.
		setLastValue(status.lastValue);
		setValue( lastValue);

		// The controller is marked active and synced with the parameter only after the value is
		// shown.
		deviceParamHandler.active = true;
		deviceParamHandler.syncWith( parameter);
		return true;
	}

	@Override
	public void refresh() {
		// Before bind, textField is null, so lastValue is left as it was and only a warning is
		// logged.
		if (textField != null) {
			setLastValue(textField.getText().toString());
		} else {
			warn("m", "updateLastValue: WARN: view is null!");
		}
	}

	@Override
	public boolean updateFromScoreValue( final String id, final String value, final String inputvalue, final String paramtimestamp, final String relativeTime) {
		verbose("m", "updateFromScoreValue: id=" + id + ", value=" + value + ", inputvalue=" + inputvalue + ", paramtimestamp=" + paramtimestamp);

		// display scoring value
		setOriginalValue( value);
		// The score value becomes both the edit-mode reference and the last value.
		setLastValue( value);

		// fetch device value only outside edit mode
		if( !editMode && ToastUtils.hasText( parameter.canBeRequestedText)) {
			// The parameter's alias and unit stand in for the unit ID and unit that
			// onParameterValue receives.
			final UnitStatus status = new UnitStatus( parameter.alias, parameter.unit, value, paramtimestamp, relativeTime);

			deviceParamHandler.clearTimer();
			deviceParamHandler.addListener( new UnitChangeListener( this));
			deviceParamHandler.timerEnabled = true;
			deviceParamHandler.startTimer( getItem().getHostActivity(), status);

			setLastValue(status.lastValue);
			setValue( lastValue);

			deviceParamHandler.active = true;
			deviceParamHandler.syncWith( parameter);
		}

		// display the last value
		if( !editMode && ToastUtils.hasText( parameter.rangeText)) {
			// When the device block above ran, lastValue here is the status value, not the score
			// value.
			setValue( lastValue);
		}

		return true;
	}
}
