package app.ui.rows;

/**
 * Row with no editable input. refresh leaves lastValue as it is.
 */
public final class ReadOnlyRow extends BaseRowView {

	public ReadOnlyRow( final int baseLayoutId) {
		super( baseLayoutId);
	}

	@Override
	public void refresh() {
		// nothing to update
	}
}
