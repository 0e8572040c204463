/*
 * Header row holder for DiaryNoteListAdapter; the adapter assigns labelText after construction.
 */
package app.diary.adapter;

import android.view.View;
import android.widget.TextView;

    public final class DiaryHeaderViewHolder extends DiaryViewHolder {

        public TextView labelText;

        public DiaryHeaderViewHolder(View view) {
            super(view);
        }
    }
