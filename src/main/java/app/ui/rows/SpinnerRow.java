/*
 * Binds a dropdown row whose choices are parameter.dataItems, keeping the current choice as a
 * checked flag on those items. bind may insert a "no selection" entry at position 0, fills the
 * spinner from the same list, restores the checked item in edit mode, and hands user picks to
 * SpinnerSelectionListener. updateFromScoreValue checks the item whose id equals the score and
 * moves the spinner to it. refresh copies the checked item's id into lastValue. Because the list
 * is changed in place, spinner positions match dataItems indexes.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import static app.archive.Logger2.debug;
import static app.archive.Logger2.info;
import static app.archive.Logger2.verbose;
import static app.archive.Logger2.warn;

import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import app.content.model.ChoiceItem;
import app.ui.dispatch.TaskDispatcher;
import common.ToastUtils;
import app.util.MultiHandler;
import app.vitalsigns.dataset.VitalSignsBaseFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public final class SpinnerRow extends BaseRowView {
	public static final int	TYPE_DEFAULT		= 0;

	public MultiHandler adapterHolder;

	public Spinner spinner;

	public SpinnerRow( final int type) {
		super(type);
	}

	@Override
	public void bind( final VitalSignsBaseFragment f, final View view) {
		super.bind(f, view);

		verbose("q", "renderRow");

		// Returning here leaves spinner unset and no listeners attached.
		if (f == null || f.getContext() == null) {
			warn("q", "renderRow: WARN: fragment or context is null!");
			return;
		}

		spinner = rowView.findViewById(R.id.dataset_item_spinner);

		// add a "no selection" item, unless in edit mode with a 'startTime' entry
		if( !editMode || !ToastUtils.hasText( parameter.startTime)) {
			// The placeholder goes into parameter.dataItems itself. The check stops a second copy
			// on a later bind: [A, B] becomes [no selection, A, B], and the next bind sees id "0"
			// with the same label at index 0 and leaves the list alone.
			final ArrayList<ChoiceItem> choices = parameter.dataItems;
			final String label = f.getContext().getString( R.string.no_selection);
			final ChoiceItem noSelection = new ChoiceItem();
			noSelection.id = "0";
			noSelection.label = label;
			noSelection.scoreText = "";
			noSelection.color = "";
			noSelection.setChecked(false);
			if (choices.isEmpty() || !"0".equals(choices.get(0).id) || !label.equals(choices.get(0).label)) {
				choices.add(0, noSelection);
			}
		}

		// use parameter list for spinner items
		final FragmentActivity activity = f.getActivity();
		final ArrayList<ChoiceItem> choices = parameter.dataItems;
		// The adapter shares the list, so each adapter position is the same index in dataItems.
		final DatasetItemAdapter itemAdapter = new DatasetItemAdapter(activity, android.R.layout.simple_spinner_item, choices, 0);
		itemAdapter.context = activity;
		itemAdapter.list = choices;
		spinner.setAdapter(itemAdapter);

		if( editMode) {
			// When nothing is checked and there is no startTime, the placeholder at 0 is shown;
			// with a startTime, -1 is passed on as it is.
			int position = findSelectedIndex();
			if (!ToastUtils.hasText(parameter.startTime) && position == -1) {
				position = 0;
			}
			spinner.setSelection(position);
		}

		// notify caller/listener, if user selects item
		final TaskDispatcher callback = new TaskDispatcher( this, f, 7, false);
		final SpinnerSelectionListener listener = new SpinnerSelectionListener( this, callback);
		// One object handles both touch and selection, so selections are handled only after a
		// touch.
		spinner.setOnTouchListener( listener);
		spinner.setOnItemSelectedListener( listener);
	}

	/**
	 * Determine 'checked' element index.
	 *
	 * @return Item index, or -1 if no item is checked.
	 */
	public int findSelectedIndex() {
		// collect all items
		Collection<ChoiceItem> items = parameter.dataItems;

		// The first checked item wins. For [no selection, A, B] with B checked, the result is 2.
		int position = 0;
		for (ChoiceItem item : items) {
			if (item.isCheckedFlag()) {
				return position;
			}
			position++;
		}
		return -1;
	}

	public void clearSelections() {
		// collect all items
		Collection<ChoiceItem> items = parameter.dataItems;
		for (ChoiceItem s : items) {
			if (s.isCheckedFlag()) {
				s.setChecked(false);
			}
		}
	}

	@Override
	public void refresh() {
		verbose("q", "updateLastValue: changed=" + changed + ", item=" + parameter);
		// Only a changed row updates lastValue, using the first checked item's id; if no item is
		// checked, lastValue keeps its old value.
		if( changed) {
			for (final ChoiceItem s : parameter.dataItems) {
				if (s.isCheckedFlag()) {
					setLastValue( s.id);
					return;
				}
			}
		}
	}

	@Override
	public boolean updateFromScoreValue( final String id, final String value, final String inputvalue, final String paramtimestamp, final String relativeTime) {
		debug("q", "updateFromScoreValue: id=" + id + ", value=" + value + ", inputvalue=" + inputvalue + ", paramtimestamp=" + paramtimestamp);
		if (!super.updateFromScoreValue(id, value, inputvalue, paramtimestamp, relativeTime)) {
			warn("q", "updateFromScoreValue: wont continue, should check?");
			return false;
		}

		// clear all selections in the dataset, before select the last one
		clearSelections();

		// select the item matching the score value
		boolean ret = false;
		// For the value "5" and item ids "0", "3", "5", only the third item is checked, and
		// findSelectedIndex below returns 2.
		for (final ChoiceItem s : parameter.dataItems) {
			if (s.id.equals(value)) {
				ret = true;
				s.setChecked(true);
				break;
			}
		}

		if (!ret) {
			warn("q", "setSubitemSelected: WARN: ret=" + ret + ", id=" + value);
		}

		// set score value to lastValue
		setLastValue(value);

		// set selection in spinner
		int position = findSelectedIndex();
		debug("q", String.format(Locale.getDefault(), "updateFromScoreValue: position: %d, item=%s", position, parameter ));
		if(  position == -1) {
			info("q", String.format("updateFromScoreValue: WARN! value '%s' not found in the spinner list! [%s]", value, parameter.dataItems));
		}
		// position is -1 here when no id matched the value.
		spinner.setSelection( position);

		return true;
	}
}
