/*
 * One-shot pre-draw hook: on the next draw pass it unregisters itself and, when the behavior's f
 * equals expandedComponentId, applies the child's expanded state without animation.
 */
package ui.animation;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.transformation.ExpandableBehavior;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandablePreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ExpandableBehavior behavior;
    public final View anchorView;
    public final int expandedComponentId;
    public final ExpandableWidget childView;


    public ExpandablePreDrawListener(ExpandableBehavior behavior, View anchorView, int expandedComponentId, ExpandableWidget childView) {
        this.behavior = behavior;
        this.anchorView = anchorView;
        this.expandedComponentId = expandedComponentId;
        this.childView = childView;
    }

    @Override
    public boolean onPreDraw() {
        // Removed first so the check runs only once, even if a later line throws.
        this.anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
        if (this.behavior.f == this.expandedComponentId) {
            this.behavior.onExpandedStateChange((View) childView, anchorView, ((FloatingActionButton) childView).t.b, false);
        }
        // Returning false cancels this drawing pass; childView must also be a
        // FloatingActionButton, or the cast above throws.
        return false;
    }
}
