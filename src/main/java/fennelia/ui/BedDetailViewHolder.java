/*
 * Holder for a detail row that caches header, icon, text and panel views by id and sets up a
 * nested vertical list. The list shows its lines through an HtmlTextAdapter. That adapter is
 * created once per holder with a StringDiffCallback and the PowerState.LINK state, then attached
 * to itemList inside the constructor. Binding code can therefore hand data to adapter without
 * building the list again, and clicks from the nested adapter go to a ClickHandler bound to this
 * holder.
 */
package fennelia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cynelio.domain.ClickHandler;
import device.PowerState;

public final class BedDetailViewHolder extends AbstractViewHolder {
    public final HtmlTextAdapter adapter;
    public final View actionPanel;
    public final View bottomPanel;
    public final View footerPanel;
    public final View headerPanel;
    public final RecyclerView itemList;
    public final ImageView leftIcon;
    public final ImageView moreIcon;
    public final ImageView rightIcon;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageView statusIcon;
    public final TextView valueText;

    public BedDetailViewHolder(View view) {
        super(view);
        this.headerPanel = view.findViewById(2131296456);
        this.leftIcon = (ImageView) view.findViewById(2131297155);
        this.rightIcon = (ImageView) view.findViewById(2131297206);
        this.footerPanel = view.findViewById(2131296372);
        this.statusIcon = (ImageView) view.findViewById(2131297204);
        this.titleText = (TextView) view.findViewById(2131297957);
        this.subtitleText = (TextView) view.findViewById(2131298040);
        this.valueText = (TextView) view.findViewById(2131298041);
        this.itemList = (RecyclerView) view.findViewById(2131297736);
        this.moreIcon = (ImageView) view.findViewById(2131297207);
        this.bottomPanel = view.findViewById(2131297912);
        this.actionPanel = view.findViewById(2131296463);

        HtmlTextAdapter htmlTextAdapter = new HtmlTextAdapter(new StringDiffCallback());

        // The adapter's state is fixed to LINK here and is not changed anywhere in this class.
        PowerState powerState = PowerState.LINK;
        htmlTextAdapter.state = powerState;
        this.adapter = htmlTextAdapter;

        // Vertical and not reversed, so lines appear top to bottom in adapter order.
        itemList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false));
        RecyclerView list = itemList;

        // With no item animator, changes to the nested list show at once, without change or move
        // animations.
        list.setItemAnimator(null);
        list.setAdapter(htmlTextAdapter);
        // Code 5 with this holder as target is how the handler tells which holder a click came
        // from.
        ClickHandler clickHandler = new ClickHandler(5, this);
        htmlTextAdapter.setClickListener(clickHandler);
    }
}
