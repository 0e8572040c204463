/*
 * Marks a dual text row as changed when either of its two components is clicked; the action code
 * only picks which log message is written, since both branches call setChanged(true) in the same
 * way.
 */
package app.ui.rows;

import android.view.View;

import app.archive.Logger2;

/**
 * Click handler for the two components of a dual text row
 */
public final class ComponentClickListener implements View.OnClickListener {

    public final int action;
    public final DualTextRow row;

    public ComponentClickListener(DualTextRow row, int action) {
        this.action = action;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        switch(this.action) {
            case 0:
                Logger2.verbose("k", "onClick: medtFirstComponent");
                if (this.row.changed == false) {
                    this.row.setChanged(true);
                }
                break;

            // Any action other than 0 falls into this branch, including values outside 0 and 1.
            case 1:
            default:
                Logger2.verbose("k", "onClick: medtSecondComponent");
                if (this.row.changed == false) {
                    this.row.setChanged(true);
                }
                break;
        } //switch
    }
}
