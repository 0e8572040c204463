package app.ui.click;

import android.view.View;

import app.archive.Logger2;
import identity.ui.IdResponseDialogFragment;

/**
 * Click listener for a dialog's buttons, told apart by index: 10 closes the identity response
 * dialog.
 */
public final class IndexedClickListener implements View.OnClickListener {
    public final int index;

    public final Object target;

    public IndexedClickListener(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (this.index == 10) {
            IdResponseDialogFragment dialog = (IdResponseDialogFragment) this.target;
            Logger2.debug(dialog.getLogTag(), "close IDDialogResponseFragment");
            dialog.dismiss();
        }
    }
}
