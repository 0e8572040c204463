/*
 * Watches a view's layout and, when its bounds move or resize, posts a TaskRunnable built with 0
 * and the carousel layout manager to the view's message queue.
 */
package app.carousel;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class LayoutChangeListener implements View.OnLayoutChangeListener
{
    public final CarouselLayoutManager layoutManager;

    public LayoutChangeListener(CarouselLayoutManager layoutManager)
    {

        this.layoutManager = layoutManager;
    }

    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // only react when the bounds actually changed
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom)
        {
            return;
        }

        // Posting defers the task until after the current layout callback instead of running it
        // inside it.
        view.post(new TaskRunnable(0, layoutManager));
    }
}
