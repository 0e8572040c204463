/*
 * Supplies parent bounds for a vertical carousel from the wrapped layout manager. Top and bottom
 * are inset by the vertical padding, while left and right span the full width.
 */
package app.carousel;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class VerticalCarouselHelper extends AlignmentHelper
{

    public final CarouselLayoutManager layoutManager;

    public VerticalCarouselHelper(CarouselLayoutManager carouselLayoutManager)
    {
        // Passes 0 to AlignmentHelper, where the horizontal helper passes 1.
        super( 0);
        layoutManager = carouselLayoutManager;
    }

    @Override
    public final int getParentBottom()
    {
        // Example: a height of 800 with bottom padding 16 gives 784.
        return layoutManager.getHeight() - layoutManager.getPaddingBottom();
    }

    @Override
    public final int getParentLeft()
    {
        return 0;
    }

    @Override
    public final int getParentRight()
    {
        // Full width, without subtracting the right padding.
        return layoutManager.getWidth();
    }

    @Override
    public final int getParentStart()
    {
        // Start is the full width when the layout runs right to left and 0 otherwise.
        if (layoutManager.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
        {
            return layoutManager.getWidth();
        } else
        {
            return 0;
        }
    }

    @Override
    public final int getParentTop()
    {
        return layoutManager.getPaddingTop();
    }

}
