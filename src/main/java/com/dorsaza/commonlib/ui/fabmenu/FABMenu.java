package com.dorsaza.commonlib.ui.fabmenu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Floating action button that opens a column of labelled action buttons above it. A tap on an
 * action reports it and closes the menu.
 */
public class FABMenu extends LinearLayout {

    /**
     * Hears the taps on the menu's actions.
     */
    public interface OnActionSelectedListener {
        /**
         * @return true to keep the menu open.
         */
        boolean onActionSelected(FABMenuActionItem actionItem);
    }

    /**
     * Hears the main button and the opening and closing of the menu.
     */
    public interface OnChangeListener {
        /**
         * @return true when the tap is handled, so the menu is not toggled.
         */
        boolean onMainActionSelected();

        void onToggleChanged(boolean isOpen);
    }

    public final FloatingActionButton mainFab;
    public final LinearLayout actionsView;
    public final List<FABMenuActionItem> actionItems = new ArrayList<>();
    public OnActionSelectedListener onActionSelectedListener;
    public OnChangeListener onChangeListener;
    public boolean isOpen = false;
    public Integer mainFabOpenedBackgroundColor;
    public Integer mainFabClosedBackgroundColor;

    public FABMenu(Context context) {
        this(context, null);
    }

    public FABMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        this.actionsView = new LinearLayout(context);
        this.actionsView.setOrientation(VERTICAL);
        this.actionsView.setGravity(Gravity.END);
        this.actionsView.setVisibility(GONE);
        addView(this.actionsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.mainFab = new FloatingActionButton(context);
        this.mainFab.setImageResource(android.R.drawable.ic_input_add);
        // The menu's description (its layout's contentDescription) names the main button.
        this.mainFab.setContentDescription(getContentDescription());
        setContentDescription(null);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        addView(this.mainFab, params);
        this.mainFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChangeListener != null && onChangeListener.onMainActionSelected()) {
                    return;
                }
                toggle();
            }
        });
    }

    public final void setOnActionSelectedListener(OnActionSelectedListener listener) {
        this.onActionSelectedListener = listener;
    }

    public final void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    public final List<FABMenuActionItem> getActionItems() {
        return new ArrayList<>(this.actionItems);
    }

    public final void addActionItem(final FABMenuActionItem item) {
        this.actionItems.add(item);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.setTag(item.getId());
        if (item.getLabel() != null) {
            TextView label = new TextView(getContext());
            label.setText(item.getLabel());
            int padding = FABUIUtils.dpToPx(getContext(), 8f);
            label.setPadding(padding, padding / 2, padding, padding / 2);
            row.addView(label);
        }
        FloatingActionButton fab = new FloatingActionButton(getContext());
        fab.setSize(FloatingActionButton.SIZE_MINI);
        fab.setImageDrawable(item.getIcon());
        if (item.getFabBackgroundColor() != null) {
            fab.setBackgroundTintList(ColorStateList.valueOf(item.getFabBackgroundColor()));
        }
        if (item.getFabImageTintColor() != null) {
            fab.setImageTintList(ColorStateList.valueOf(item.getFabImageTintColor()));
        }
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean keepOpen = onActionSelectedListener != null && onActionSelectedListener.onActionSelected(item);
                if (!keepOpen) {
                    close();
                }
            }
        };
        fab.setOnClickListener(onClick);
        row.setOnClickListener(onClick);
        row.addView(fab);
        this.actionsView.addView(row);
    }

    public final void removeActionItemById(int id) {
        for (int i = 0; i < this.actionItems.size(); i++) {
            if (this.actionItems.get(i).getId() == id) {
                this.actionItems.remove(i);
                View row = this.actionsView.findViewWithTag(id);
                if (row != null) {
                    this.actionsView.removeView(row);
                }
                return;
            }
        }
    }

    public final void setMainFabOpenedBackgroundColor(int color) {
        this.mainFabOpenedBackgroundColor = color;
        updateMainFabColor();
    }

    public final void setMainFabClosedBackgroundColor(int color) {
        this.mainFabClosedBackgroundColor = color;
        updateMainFabColor();
    }

    public final void setMainFabVisibility(boolean visible) {
        if (!visible) {
            close();
        }
        this.mainFab.setVisibility(visible ? VISIBLE : GONE);
    }

    public final void open() {
        setOpen(true);
    }

    public final void close() {
        setOpen(false);
    }

    public final void toggle() {
        setOpen(!this.isOpen);
    }

    private void setOpen(boolean open) {
        if (this.isOpen == open) {
            return;
        }
        this.isOpen = open;
        this.actionsView.setVisibility(open ? VISIBLE : GONE);
        updateMainFabColor();
        if (this.onChangeListener != null) {
            this.onChangeListener.onToggleChanged(open);
        }
    }

    private void updateMainFabColor() {
        Integer color = this.isOpen ? this.mainFabOpenedBackgroundColor : this.mainFabClosedBackgroundColor;
        if (color != null) {
            this.mainFab.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }
}
