/*
 * Pairs a floating action button or expandable widget with its expanded flag and an index.
 */
package ui;

import com.google.android.material.expandable.ExpandableWidget;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ViewState {
    public final Object target;
    public boolean expanded = false;
    public int index = 0;

    /**
     * The button form leaves index at zero and expanded at false.
     */
    public ViewState(FloatingActionButton target) {
        this.target = target;
    }
    public ViewState(ExpandableWidget target, int index, boolean expanded) {
        this.target = target;
        this.index = index;
        this.expanded = expanded;
    }
}
