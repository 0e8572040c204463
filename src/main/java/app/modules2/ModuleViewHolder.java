/*
 * Keeps one module row's views in public fields. All of them start null, because the constructor
 * only passes the row view to RecyclerView.ViewHolder, so they must be assigned before anything
 * reads them.
 */
package app.modules2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} containing each row UI elements.
 */
public final class ModuleViewHolder extends RecyclerView.ViewHolder {
    public View container;
    public ImageView icon;
    public TextView title;
    public ImageView arrow;
    public TextView description;
    public ImageView statusIcon;
    public TextView subtitle;
    public View spacer;
    public View expandArea, badge;
    public ModuleViewHolder(View view) {
        super(view);
    }
}
