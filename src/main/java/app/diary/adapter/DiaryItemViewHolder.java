/*
 * Holds the views of one patient row in DiaryNoteListAdapter. The adapter fills every field after
 * construction, and binding checks the two indicators for null.
 */
package app.diary.adapter;

import android.view.View;
import android.widget.TextView;

    public final class DiaryItemViewHolder extends DiaryViewHolder {
        public View bottomDivider;
        public View itemContainer;

        public View nonEmptyIndicator, emptyIndicator;

        public TextView nameText, statusText, detailText, subtitleText, noteText;

        public DiaryItemViewHolder(View view) {
            super(view);
        }
    }
