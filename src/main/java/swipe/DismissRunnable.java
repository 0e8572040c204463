/*
 * Frame callback that drives a SwipeDismissBehavior's settle animation. Each run advances the drag
 * helper and reposts itself for the next frame until settling ends, then notifies the dismiss
 * listener when notifyListener is set.
 */
package swipe;

import com.google.android.material.behavior.SwipeDismissBehavior.OnDismissListener;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.behavior.SwipeDismissBehavior;

public final class DismissRunnable implements Runnable
{
    public final SwipeDismissBehavior behavior;
    public final View view;
    public final boolean notifyListener;

    public DismissRunnable(SwipeDismissBehavior behavior, View view, boolean notifyListener)
    {
        this.behavior = behavior;
        this.view = view;
        this.notifyListener = notifyListener;
    }

    @Override
    public final void run()
    {
        SwipeDismissBehavior behavior = this.behavior;
        ViewDragHelper viewDragHelper = behavior.viewDragHelper;
        View view = this.view;
        // A null helper counts as already settled. With notifyListener false the run just stops
        // when settling ends, with no callback.
        if (viewDragHelper != null && viewDragHelper.continueSettling(true))
        {
            ViewCompat.postOnAnimation(view, this);
        }
        else
        {
            if (notifyListener)
            {
                OnDismissListener listener = behavior.listener;
                if (listener != null)
                {
                    listener.onDismiss(view);
                }
            }
        }
    }
}
