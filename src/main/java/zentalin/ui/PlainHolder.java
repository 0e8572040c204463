/*
 * Non-abstract, extendable RecyclerView view holder that only forwards its item view.
 */
package zentalin.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PlainHolder extends RecyclerView.ViewHolder {
    public PlainHolder(View view) {
        super(view);
    }
}
