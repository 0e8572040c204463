package adapter;

import android.view.View;

/**
 * Adds nothing to AbstractValueViewHolder and only passes the view up.
 */
public final class ValueViewHolder2 extends AbstractValueViewHolder {
    public ValueViewHolder2(View view) {

        super(view);
    }
}
