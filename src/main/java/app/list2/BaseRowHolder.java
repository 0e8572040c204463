package app.list2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder class for list adapter being used
 */
public abstract class BaseRowHolder extends RecyclerView.ViewHolder {

    /**
     * Abstract base that holder classes for switch rows extend. It only forwards the item view.
     */
    public BaseRowHolder(@NonNull View itemView) {
        super(itemView);
    }

}
