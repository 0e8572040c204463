/*
 * Concrete chart holder that only passes its view to the base.
 */
package adapter;

import android.view.View;

public final class TextEntryViewHolder extends AbstractChartViewHolder {
    public TextEntryViewHolder(View view) {
        super(view);

    }
}
