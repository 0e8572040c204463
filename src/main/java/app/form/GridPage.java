/*
 * Builds the page's grid. It inflates one container that holds an empty-state panel (text, icon,
 * click target) and a RecyclerView, fills a new items list through loadItems, and shows that list
 * through an ImageItemAdapter in a four-column GridLayoutManager. A tap on the empty panel goes to
 * a ClickDispatcher with code 5, and item callbacks go to a DispatchingCallback with code 10; both
 * are bound to this page. render creates list, adapter and layoutManager, so any code that uses
 * them needs render to have run first.
 */
package app.form;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clicks.ClickDispatcher;
import app.clicks.DispatchingCallback;
import app.collections.ViewUtils;
import app.list2.ImageItemAdapter;
import app.ui.util2.FileUtils;
import app.vitalsigns.dataset.VSDatasetFragment;

import java.util.ArrayList;

public final class GridPage extends MediaListPage {
    public static final int DEFAULT_VALUE = 0;
    public String leftLabel;
    public ImageView emptyIcon;
    public View emptyPanel;
    public TextView emptyText;
    public String rightLabel;
    public View selectedRow;

    public GridPage(int i) {
        super(i);
    }

    @Override
    public void render(VSDatasetFragment fragment, View view) {
        // Both paths come from FileUtils.getAppDirectory over two string resources, and both are
        // assigned before loadItems runs below.
        this.title = FileUtils.getAppDirectory(fragment.getContext(), fragment.getContext().getString(2131952731));
        this.subtitle = FileUtils.getAppDirectory(fragment.getContext(), fragment.getContext().getString(2131952732));
        LinearLayout linearLayout = (LinearLayout) view.findViewById(2131298149);
        View inflate = fragment.getActivity().getLayoutInflater().inflate(2131493384, linearLayout, false);
        this.emptyText = (TextView) inflate.findViewById(2131298015);
        this.emptyIcon = (ImageView) inflate.findViewById(2131297143);
        this.emptyPanel = inflate.findViewById(2131298180);
        this.emptyText.setText(getHost().getHostString(2131952742));
        this.emptyIcon.setImageResource(2131231676);
        this.emptyPanel.setOnClickListener(new ClickDispatcher(5, this));
        this.list = (RecyclerView) inflate.findViewById(2131297760);
        Context context = fragment.getContext();
        // A fresh list is created on every render, so the adapter built below gets the list made
        // by this call rather than one left from an earlier render.
        this.items = new ArrayList();
        loadItems(context);
        ImageItemAdapter imageItemAdapter = new ImageItemAdapter(this.items);
        this.adapter = imageItemAdapter;
        imageItemAdapter.useAltLayout = true;
        imageItemAdapter.listener = new DispatchingCallback(10, this);
        // Four columns. Auto-measure plus setHasFixedSize(false) lets the grid take its height
        // from the loaded items instead of a fixed size.
        this.layoutManager = new GridLayoutManager(context, 4);
        this.layoutManager.setAutoMeasureEnabled(true);
        this.list.setLayoutManager(this.layoutManager);
        ViewUtils.setupRecyclerView(this.list);
        this.list.setHasFixedSize(false);
        this.list.setAdapter(this.adapter);
        // The adapter already holds the loaded items; the container is attached to the page layout
        // only after the list is fully set up.
        this.adapter.notifyDataSetChanged();
        linearLayout.addView(inflate);
    }
}
