/*
 * A LinearSmoothScroller whose overrides report no distance and no direction for any view or
 * target position.
 */
package app.carousel;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;

public final class CarouselSmoothScroller extends LinearSmoothScroller
{

   public CarouselSmoothScroller(Context context)
    {
        super(context);
    }

    /**
     * Returning 0 adds no horizontal offset when the target view is found.
     */
    public final int calculateDxToMakeVisible(View view, int snapPreference)
    {
        return 0;
    }

    public final int calculateDyToMakeVisible(View view, int snapPreference)
    {
        return 0;
    }

    /**
     * A null vector gives the base scroller no direction toward the target position.
     */
    public final PointF computeScrollVectorForPosition(int targetPosition)
    {
        return null;
    }

}
