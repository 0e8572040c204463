/*
 * Concrete value-row holder that only passes its view to the base.
 */
package adapter;

import android.view.View;

public final class CrumbViewHolder extends AbstractValueViewHolder {
    public CrumbViewHolder(View view) {

        super(view);
    }
}
