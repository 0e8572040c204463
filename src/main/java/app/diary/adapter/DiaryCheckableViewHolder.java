/*
 * Holds the views of one bed row so DiaryBedListAdapter looks them up once at creation and reuses
 * them on every bind. The adapter assigns every field after construction; the constructor sets
 * none.
 */
package app.diary.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

    public final class DiaryCheckableViewHolder extends RecyclerView.ViewHolder {
        public View rowContainer;
        public View leftBar;
        public View rightBar;

        public ImageView iconView;

        public SwitchCompat toggleSwitch;

        public TextView nameText;

        public TextView primaryText, secondaryText, tertiaryText;

        public DiaryCheckableViewHolder(View view) {
            super(view);
        }
    }
