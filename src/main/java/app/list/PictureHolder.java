/*
 * View holder for a patient row; ExpandableAdapter assigns its view fields in onCreateViewHolder.
 * loadPicture asks MiscHelpers to load an image file at 100 by 100, together with a
 * MultiTypeHandler built from this holder.
 */
package app.list;

import app.clicks.MultiTypeHandler;
import app.archive.Logger2;
import reflection.MiscHelpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class PictureHolder extends RecyclerView.ViewHolder {
    public ImageView picture;
    public TextView titleView;
    public TextView subtitleView;
    public ViewGroup detailsContainer;
    public View divider;
    public View expandedView;
    public View collapsedView;
    /**
     * Written by the zero-bed path of ExpandableAdapter's onBindViewHolder and by
     * ExpandClickListener.
     */
    public boolean expanded;

    public PictureHolder(View view) {
        super(view);
    }

    public final void loadPicture(String str) {
        Logger2.verbose("c", "loadPicture: " + str);
        MiscHelpers.loadImage(str, 100, 100, true, new MultiTypeHandler(13, this));
    }
}
