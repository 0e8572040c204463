package app.adapter2;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Concrete holder with no child views; only the root view is kept.
 */
public final class DefaultViewHolder extends BaseViewHolder {

    /**
     * @param itemView the item's root view.
     */
    public DefaultViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
