/*
 * Listens to FABMenu changes: main action selection returns false, and toggle changes are ignored.
 */
package app.fennelia.ui;

import com.dorsaza.commonlib.ui.fabmenu.FABMenu;

public final class FabMenuListener implements FABMenu.OnChangeListener {

    @Override
	public final boolean onMainActionSelected() {
		return false;
	}

    @Override
	public final void onToggleChanged(boolean bolShow) {

    }

}
