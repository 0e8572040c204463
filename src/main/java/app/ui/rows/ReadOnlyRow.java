/*
 * A row using the text_group layout whose refresh leaves its stored value unchanged.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

public final class ReadOnlyRow extends BaseRowView {

	public ReadOnlyRow( final int baseLayoutId) {
		super( baseLayoutId);
		layoutRes = R.layout.text_group;
	}

	@Override
	public void refresh() {
		// nothing to update
	}
}
