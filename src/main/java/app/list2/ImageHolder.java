/*
 * Holder for one ImageAdapter icon; icon stays null until onCreateViewHolder assigns it.
 */
package app.list2;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public final class ImageHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public ImageHolder(View v) { super(v); }
    }
