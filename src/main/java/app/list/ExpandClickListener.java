/*
 * Click handler for a PictureHolder row. It flips the expand flag shared by the holder and its
 * BedCounter. It then shows or hides the details container and swaps the expanded and collapsed
 * indicator views to match the new value.
 */
package app.list;

import android.view.View;

import app.archive.Logger2;
import app.ui.dispatch.BedCounter;

import java.util.Locale;

public final class ExpandClickListener implements View.OnClickListener {
    public final PictureHolder holder;
    /**
     * Captured at bind time and used only in the log line. The toggle reads the BedCounter's
     * loaded flag instead, so repeated clicks on the same listener keep alternating.
     */
    public final boolean expanded;
    public final BedCounter state;

    public ExpandClickListener(PictureHolder pictureHolder, boolean z, BedCounter bedCounter) {
        this.holder = pictureHolder;
        this.expanded = z;
        this.state = bedCounter;
    }

    // Toggles the expanded state and shows the matching indicator.
    @Override
    public final void onClick(View view) {
        String format = String.format(Locale.getDefault(), "onBindViewHolder: onClick View #%d isExpanded: %s", Integer.valueOf(this.holder.getBindingAdapterPosition()), Boolean.valueOf(this.expanded));
        Logger2.verbose("c", format);
        BedCounter bedCounter = this.state;
        PictureHolder pictureHolder = this.holder;
        // The new value is written to both holder and bedCounter. onBindViewHolder restores
        // visibility from loaded, so the state survives scrolling and rebinding.
        boolean z = !bedCounter.loaded;
        pictureHolder.expanded = z;
        bedCounter.loaded = z;
        pictureHolder.detailsContainer.setVisibility(z ? 0 : 8);
        if (pictureHolder.expanded) {
            pictureHolder.expandedView.setVisibility(0);
            pictureHolder.collapsedView.setVisibility(8);
        } else {
            pictureHolder.expandedView.setVisibility(8);
            pictureHolder.collapsedView.setVisibility(0);
        }
    }
}
