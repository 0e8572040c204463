/*
 * Holder exposing a LinearLayout container field, which the constructor leaves null.
 */
package app.list2;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class LinearHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;

        public LinearHolder(View v) { super(v); }
    }
