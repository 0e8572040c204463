package fennelia.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;

public final class SimpleViewHolder extends RecyclerView.ViewHolder {

    /**
     * The title text of this row
     */
    public final TextView titleView;
    /**
     * The divider view of this row
     */
    public final View dividerView;

    /**
     * Create a new instance of a simple view holder
     */
    public SimpleViewHolder(View view) {
        super(view);

        // Looked up once per holder so binding skips findViewById; the cast fails if text2 is not
        // a TextView.
        titleView = (TextView) view.findViewById(R.id.text2);
        // Kept as a plain View, so any view type can act as the divider.
        dividerView = view.findViewById(R.id.divider_view);
    }

}
