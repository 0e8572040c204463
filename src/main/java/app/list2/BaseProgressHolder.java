/*
 * Abstract RecyclerView holder base for ProgressItemHolder; its constructor only passes the item
 * view to RecyclerView.ViewHolder.
 */
package app.list2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseProgressHolder extends RecyclerView.ViewHolder {

    public BaseProgressHolder(@NonNull View itemView) {
        super(itemView);
    }
}
