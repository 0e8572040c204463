/*
 * Holder that finds and keeps its single title TextView by id when constructed.
 */
package fennelia.ui;

import android.view.View;
import android.widget.TextView;

public final class TitleViewHolder extends AbstractViewHolder {
    public final TextView titleText;

    public TitleViewHolder(View view) {
        super(view);
        this.titleText = (TextView) view.findViewById(2131298047);
    }
}
