/*
 * Accessibility action that dismisses a view held by a SwipeDismissBehavior without any drag. If
 * the behavior allows it, the view is shifted one full width sideways, made fully transparent, and
 * the behavior's listener is told. perform returns whether the dismissal happened.
 */
package swipe;

import com.google.android.material.behavior.SwipeDismissBehavior.OnDismissListener;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.behavior.SwipeDismissBehavior;

public final class DismissCommand implements AccessibilityViewCommand
{
    public final SwipeDismissBehavior behavior;

    public DismissCommand(SwipeDismissBehavior behavior)
    {
        this.behavior = behavior;
    }

    @Override
    public final boolean perform(View view, CommandArguments arguments)
    {
        SwipeDismissBehavior behavior = this.behavior;
        boolean canDismiss = behavior.canSwipeDismissView(view);
        if (canDismiss)
        {
            // dismissToRight is true for a right-to-left layout, and isRtl is true when the view
            // must move left: END_TO_START in a left-to-right layout of width 300 shifts by -300.
            // Any other direction shifts right.
            boolean dismissToRight = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
            int direction = behavior.swipeDirection;
            boolean isRtl = direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && dismissToRight || direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !dismissToRight;
            int offset = isRtl ? -view.getWidth() : view.getWidth();
            ViewCompat.offsetLeftAndRight(view, offset);
            view.setAlpha(0.0f);
            OnDismissListener handler = behavior.listener;
            if (handler != null)
            {
                handler.onDismiss(view);
            }
        }
        return canDismiss;
    }
}
