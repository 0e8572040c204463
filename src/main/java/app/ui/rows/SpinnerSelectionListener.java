/*
 * Reacts to spinner selections only when a touch preceded them, so selection events without a
 * pending touch, such as those from setSelection calls, are ignored. onTouch sets pendingTouch,
 * and onItemSelected consumes it. The position is mapped to a ChoiceItem, which is checked; if
 * there is no item, the row's changed flag and last value are cleared. The item, possibly null,
 * then goes to the TaskDispatcher.
 */
package app.ui.rows;

import static app.archive.Logger2.verbose;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import app.content.model.ChoiceItem;
import app.ui.dispatch.TaskDispatcher;
import common.ToastUtils;

import java.util.Locale;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
	public final SpinnerRow row;
	public boolean pendingTouch;
	public final TaskDispatcher callback;

	public SpinnerSelectionListener( final SpinnerRow row, final TaskDispatcher callback) {
		this.row = row;
		pendingTouch = false;
		this.callback = callback;
	}

	@Override
	public void onItemSelected( final AdapterView<?> parent, final View view, final int position, final long id) {
		if( pendingTouch) {
			pendingTouch = false;

			// resolve selected choice item
			ChoiceItem item = null;
			if( row.editMode) {
				// Position 0 is the placeholder and maps to null, except in edit mode with a
				// startTime, where SpinnerRow adds no placeholder and 0 is a real choice.
				if( (position > 0) || (position == 0 && ToastUtils.hasText( row.parameter.startTime))) {
					item = row.parameter.dataItems.get( position);
				}
			} else {
				if (position > 0) {
					item = row.parameter.dataItems.get(position);
				}
			}

			// mark selected state, clean last value
			if( item != null) {
				item.setChecked(true);
			} else {
				row.setChanged(false);
				row.setLastValue( null);
			}

			verbose("q", String.format(Locale.getDefault(), "onItemSelected: %s, isEditMode: %s, changed: %s, position: %d", item, row.editMode, row.changed, position));
			callback.onClick( item);
		}
	}

	@Override
	public void onNothingSelected( final AdapterView<?> parent) {
		// nothing
	}

	/**
	 * Detect user touch on dropdown, so that only user selections are handled.
	 */
	@Override
	public boolean onTouch( final View v, final MotionEvent event) {
		// just mark touched
		pendingTouch = true;
		// Returning false leaves the touch to the spinner, so it still opens its dropdown.
		return false;
	}
}
