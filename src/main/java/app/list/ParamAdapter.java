/*
 * Binds BedInfo entries into DetailHolder rows. Each bind clears both texts first. It fills them
 * only when a DriverInfo filter is set and the formatter's buildStatusText returns non-empty text
 * for that filter and entry. The title then shows the entry's label, and the value shows a format
 * resource filled with description and unit. formatter starts null, so it must be assigned
 * whenever filter is, or binding throws.
 */
package app.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;
import app.media.DriverInfo;
import app.ui.dispatch.BedInfo;
import app.ui.dispatch.TaskDispatcher;
import helpers.ToastUtils;

import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;

public final class ParamAdapter extends BaseRecyclerAdapter {
    /**
     * Must hold BedInfo objects and be assigned before use, since getItemCount calls size on it.
     */
    public ArrayList items;
    public DriverInfo filter;
    public TaskDispatcher formatter = null;

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DetailHolder detailHolder = (DetailHolder) viewHolder;
        BedInfo bedInfo = (BedInfo) this.items.get(i);
        Context context = detailHolder.titleView.getContext();
        Logger2.debug("j", "onBindViewHolder: param=" + bedInfo);
        TextView textView = detailHolder.titleView;
        // Clearing happens before the early returns, so a recycled row skipped for this entry
        // never keeps a previous entry's text.
        textView.setText("");
        TextView textView2 = detailHolder.valueView;
        textView2.setText("");
        DriverInfo driverInfo = this.filter;
        if (driverInfo == null) {
            return;
        }
        // The status text only decides whether the row is filled; the text itself is not
        // displayed.
        String strBuildStatusText = this.formatter.buildStatusText(driverInfo, bedInfo);
        if (strBuildStatusText == null || strBuildStatusText.isEmpty()) {
            return;
        }
        textView.setText(bedInfo.label);
        // The value text is a format resource filled with description first, then unit.
        ToastUtils.setText(textView2, String.format(context.getString(2131952096), bedInfo.description, bedInfo.unit));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View viewInflateView = androidx.savedstate.SavedStateHelpers.inflateView(viewGroup, 2131493182, viewGroup, false);
        DetailHolder detailHolder = new DetailHolder(viewInflateView);
        detailHolder.titleView = (TextView) viewInflateView.findViewById(2131297982);
        detailHolder.valueView = (TextView) viewInflateView.findViewById(2131297983);
        return detailHolder;
    }
}
