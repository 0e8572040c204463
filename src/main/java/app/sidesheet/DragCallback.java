/*
 * Drives a side sheet's drag for ViewDragHelper, taking bounds and decisions from the behavior's f
 * helper. While dragging, the sheet moves only horizontally, a sibling's margin follows it and
 * callbacks get a slide offset. On release, velocity and position choose state 3 or 5 for the
 * behavior's h method.
 */
package app.sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.math.MathUtils;
import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.sidesheet.SideSheetCallback;

import java.lang.ref.Reference;
import java.util.Iterator;
import java.util.Set;

public final class DragCallback extends ViewDragHelper.Callback {
    public final SideSheetBehavior behavior;

    public DragCallback(SideSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public int getViewHorizontalDragRange(View child) {
        // Sum of q and t, which ViewDragHelper uses for touch slop checks and settle timing.
        return this.behavior.q + this.behavior.t;
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        // Keeps left within f's bounds, e.g. a request of 700 against bounds 764 to 1080 becomes
        // 764.
        return MathUtils.clamp(left, this.behavior.f.getMinViewPosition(), this.behavior.f.getMaxViewPosition());
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
        // Returning the current top pins the sheet vertically.
        return child.getTop();
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        SideSheetBehavior sheet = this.behavior;
        Reference siblingRef = sheet.v;
        View sibling;
        // The sibling is held by a Reference that may be unset or already cleared, and either case
        // skips the margin update.
        if (siblingRef != null) {
            sibling = (View) siblingRef.get();
        } else {
            sibling = null;
        }

        if (sibling != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sibling.getLayoutParams();
            if (params != null) {
                sheet.f.updateSiblingMargin(params, changedView.getLeft(), changedView.getRight());
                sibling.setLayoutParams(params);
            }
        }

        Set callbacks = sheet.A;
        // The offset is computed only when there are listeners, and only once for all of them.
        if (!callbacks.isEmpty()) {
            float slideOffset = sheet.f.calculateSlideOffset(left);
            // Each registered callback receives the slide offset
            Iterator iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                ((SideSheetCallback) iterator.next()).onSlide(changedView, slideOffset);
            }
        }
    }

    @Override
    public void onViewReleased(View releasedChild, float xVelocity, float yVelocity) {
        int targetState;
        SideSheetBehavior sheet;
        resolveState:
        {
            sheet = this.behavior;
            // A swipe toward the expanded side wins outright and gives state 3.
            if (!sheet.f.isExpandingSwipe(xVelocity)) {
                if (sheet.f.shouldHide(releasedChild, xVelocity)) {
                    // When f says to hide, a fast horizontal fling or a position nearer to hidden
                    // gives 5, and otherwise 3.
                    if (sheet.f.isHidingFling(xVelocity, yVelocity) || sheet.f.isCloserToHidden(releasedChild)) {
                        targetState = 5;
                        break resolveState;
                    }

                    targetState = 3;
                    break resolveState;
                }

                // Otherwise any nonzero, mainly horizontal velocity gives 5.
                if (xVelocity != 0.0F && Math.abs(xVelocity) > Math.abs(yVelocity)) {
                    targetState = 5;
                    break resolveState;
                }

                // The nearer offset wins, e.g. left 100 with expanded 40 and hidden 400 gives 60 <
                // 300, so state 3.
                if (Math.abs(releasedChild.getLeft() - sheet.f.getExpandedOffset()) < Math.abs(releasedChild.getLeft() - sheet.f.getHiddenOffset())) {
                    targetState = 3;
                    break resolveState;
                }

                targetState = 5;
                break resolveState;
            }

            targetState = 3;
        }

        sheet.h(releasedChild, targetState, true);
    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        SideSheetBehavior sheet = this.behavior;
        // No capture happens while m is 1. Otherwise only the view held in u_3 is captured, and
        // nothing once that reference is unset or cleared.
        if (sheet.m == 1) {
            return false;
        } else {
            Reference viewRef = sheet.u_3;
            if (viewRef != null) {
                View captured = (View) viewRef.get();
                return captured == child;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onViewDragStateChanged(int state) {
        // State 1 is ViewDragHelper.STATE_DRAGGING. When a drag starts and l is set, the
        // behavior's f(1) is called.
        if (state == 1) {
            SideSheetBehavior sheet = this.behavior;
            if (sheet.l) {
                sheet.f(1);
            }
        }
    }
}
