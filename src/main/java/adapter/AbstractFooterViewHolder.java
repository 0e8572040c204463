/*
 * Abstract RecyclerView holder base for footer rows; its constructor only forwards the view.
 */
package adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractFooterViewHolder extends RecyclerView.ViewHolder {
    public AbstractFooterViewHolder(View view) {

        super(view);
    }
}
