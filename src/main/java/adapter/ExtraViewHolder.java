/*
 * Concrete holder that only passes its view to BaseViewHolder's constructor.
 */
package adapter;

import android.view.View;

public final class ExtraViewHolder extends BaseViewHolder {
    public ExtraViewHolder(View view) {

        super(view);

    }
}
