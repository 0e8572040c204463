/*
 * Supplies parent bounds for a horizontal carousel, read from the wrapped layout manager's size
 * and padding.
 */
package app.carousel;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class HorizontalCarouselHelper extends AlignmentHelper
{

    public final CarouselLayoutManager layoutManager;

    public HorizontalCarouselHelper(CarouselLayoutManager carouselLayoutManager)
    {
        // Passes 1 to AlignmentHelper, where the vertical helper passes 0.
        super(1);
        layoutManager = carouselLayoutManager;
    }

    @Override
    public final int getParentBottom()
    {
        // Top is 0 and bottom is the full height, so vertical padding is ignored, while left and
        // right are inset by the horizontal padding.
        return layoutManager.getHeight();
    }

    @Override
    public final int getParentLeft()
    {
        return layoutManager.getPaddingLeft();
    }

    @Override
    public final int getParentRight()
    {
        return layoutManager.getWidth() - layoutManager.getPaddingRight();
    }

    @Override
    public final int getParentStart()
    {
        // Always 0, without the right-to-left check the vertical helper makes.
        return 0;
    }

    @Override
    public final int getParentTop()
    {
        return 0;
    }

}
