/*
 * Abstract RecyclerView holder base for ImageItemHolder; its constructor only passes the item view
 * upward.
 */
package app.list2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseImageHolder extends RecyclerView.ViewHolder {

    public BaseImageHolder(@NonNull View itemView) {
        super(itemView);
    }
}
