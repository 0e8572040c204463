/*
 * Abstract base view holder that only hands the item view to RecyclerView's holder; EventAdapter
 * casts each bound holder to it.
 */
package app.devices.list;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }
}
