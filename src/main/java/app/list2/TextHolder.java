/*
 * Holder for one TimestampAdapter label; textView stays null until onCreateViewHolder assigns it.
 */
package app.list2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextHolder(View v) { super(v);   }
    }
