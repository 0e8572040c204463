package app.adapter2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item view's holder.
 */
public final class RecordViewHolder extends RecyclerView.ViewHolder {

    /**
     * The view which is the root element for all other views.
     */
    public final View root;

    /**
     * The icon view.
     */
    public final ImageView icon;

    /**
     * The separator view.
     */
    public final View separator;

    /**
     * The TextView which contains the title.
     */
    public final TextView titleText;

    /**
     * The TextView which contains the subtitle.
     */
    public final TextView subtitleText;

    /**
     * The TextView which contains the value.
     */
    public final TextView valueText;

    /**
     * Constructor which copies the {@code itemView} reference onto
     * the {@code itemView} field of the RecyclerView.ViewHolder it derivates from.
     *
     * @param itemView the item's root view.
     */
    public RecordViewHolder(@NonNull View itemView) {
        // RecyclerView.ViewHolder rejects a null itemView, so the root view must be given.
        super(itemView);

        // Same reference as itemView, exposed again as a final field.
        this.root = itemView;
        TextView thumbIndex = this.root.findViewById(2131297952);
        // Views are looked up once here, not on every bind; findViewById returns null for an id
        // absent from this layout, so these fields may hold null.
        separator = this.root.findViewById(2131296411);
        icon = this.root.findViewById(2131297041);
        titleText = this.root.findViewById(2131297953);
        subtitleText = this.root.findViewById(2131297950);
        valueText = this.root.findViewById(2131297956);
    }
}
