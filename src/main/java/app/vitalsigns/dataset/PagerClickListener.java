/*
 * Click handler for the paging and cancel controls of VSDatasetFragment, with one instance per
 * control carrying a fixed action code. Action 0 moves to the previous page, action 1 logs the
 * current page and calls refreshDatasets, and action 2 or any other code calls cancelPressed.
 */
package app.vitalsigns.dataset;

import android.view.View;

import app.recording.SequentialDatasetController;
import app.archive.Logger2;

import java.util.Locale;

public final class PagerClickListener implements View.OnClickListener {
    public final int action;
    public final VSDatasetFragment owner;

    public PagerClickListener(VSDatasetFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        VSDatasetFragment owner = this.owner;

        switch (this.action) {
            case 0:
                Logger2.verbose("q", "mfabPrev clicked");
                owner.prevPage();
                return;
            case 1:
                Locale locale = Locale.getDefault();
                SequentialDatasetController pager = owner.datasetPager;
                // Logs -1 as the page when the fragment has no pager yet, so building the log
                // message never dereferences a null pager.
                Logger2.verbose("q", String.format(locale, "fabNext clicked, page=%d", new Object[]{Integer.valueOf(pager == null ? -1 : pager.selectedIndex)}));
                owner.refreshDatasets();
                return;
            case 2:
                owner.cancelPressed();
                return;
            default:
                owner.cancelPressed();
        }
    }
}
