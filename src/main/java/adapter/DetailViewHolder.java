/*
 * Concrete detail holder that only passes its view to the base.
 */
package adapter;

import android.view.View;

public final class DetailViewHolder extends AbstractDetailViewHolder {

    public DetailViewHolder(View view) {

        super(view);
    }
}
