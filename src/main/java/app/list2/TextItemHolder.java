/*
 * Sub-header holder for SummaryAdapter; onCreateViewHolder assigns label after construction.
 */
package app.list2;

import android.view.View;
import android.widget.TextView;

public final class TextItemHolder extends BaseListHolder {
        public TextView label;

        public TextItemHolder(View v) { 
        super(v); 
    }
    }
