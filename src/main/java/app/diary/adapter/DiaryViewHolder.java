/*
 * Common base for the header and item holders, letting DiaryNoteListAdapter bind both through one
 * cast before testing the concrete type.
 */
package app.diary.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

    public abstract class DiaryViewHolder extends RecyclerView.ViewHolder {

        public DiaryViewHolder(View view) {
            super(view);
        }
    }
