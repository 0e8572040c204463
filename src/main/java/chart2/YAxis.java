/*
 * Axis bound to the left or right side, with its own range computation that pads the data bounds
 * by percentages of the span, and a width measurement for its labels. computeRange and
 * getRequiredWidth both read state set on AxisBase, such as custom bounds, entries and text size.
 */
package chart2;

import android.graphics.Paint;
import android.util.DisplayMetrics;

import utils.ChartDefaults;

public final class YAxis extends AxisBase {

    public final boolean drawBottomYLabelEntry = true;

    public final boolean drawTopYLabelEntry = true;

    public final float spaceTop = 10f;

    public final float spaceBottom = 10f;

    public final int labelCountForce = 1;

    public final float customAxisMax = Float.POSITIVE_INFINITY;

    public final AxisDependency dependency;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
        this.yOffset = 0.0F;
    }

    @Override
    public final void computeRange(float min, float max) {
        float minimum;
        float maximum;
        // Reversed input (min above max) gets special handling. With only a custom max, min 10 and
        // max 4 give 2 to 4. With only a custom min, min 10 gives 10 to 15.
        if (min > max) {
            if (!this.hasCustomMax || !this.hasCustomMin) {
                if (this.hasCustomMax) {
                    if (max < 0.0F) {
                        minimum = 1.5f * max;
                    } else {
                        minimum = 0.5f * max;
                    }

                    maximum = max;
                } else if (this.hasCustomMin) {
                    minimum = min;
                    if (min < 0.0F) {
                        maximum = 0.5f * min;
                    } else {
                        maximum = min * 1.5f;
                    }
                } else {
                    minimum = min;
                    maximum = max;
                }
            } else {
                // Both bounds are custom: the values are taken swapped.
                minimum = max;
                maximum = min;
            }
        } else {
            minimum = min;
            maximum = max;
        }

        if (Math.abs(maximum - minimum) == 0.0F) {
            maximum += 1.0F;
            minimum -= 1.0F;
        }

        float range = Math.abs(maximum - minimum);

        // Padding is spaceBottom and spaceTop percent of the range, so min 0 and max 100 give -10
        // to 110. A custom bound replaces its padded value, so only free sides are padded.
        if (this.hasCustomMin) {
            minimum = this.mAxisMinimum;
        } else {
            minimum = minimum - range / 100.0f * this.spaceBottom;
        }
        this.mAxisMinimum = minimum;

        if (this.hasCustomMax) {
            maximum = this.mAxisMaximum;
        } else {
            maximum = maximum + range / 100.0f * this.spaceTop;
        }
        this.mAxisMaximum = maximum;

        this.axisRange = Math.abs(minimum - maximum);
    }

    public final float getRequiredWidth(Paint paint) {
        paint.setTextSize(this.textSize);
        String label = getLongestLabel();
        DisplayMetrics metrics = ChartDefaults.metrics;
        // Text width is truncated to whole pixels, and xOffset is then added on both sides.
        float width = (float)((int)paint.measureText(label));
        width = this.xOffset * 2.0F + width;
        float maxWidth = this.customAxisMax;
        // customAxisMax is positive infinity, so the dp conversion is skipped and Math.min leaves
        // the measured width unchanged.
        if (maxWidth > 0.0F && maxWidth != Float.POSITIVE_INFINITY) {
            maxWidth = ChartDefaults.convertDpToPixel(maxWidth);
        }

        return Math.max(0.0F, Math.min(width, maxWidth > 0.0F ? maxWidth : width));
    }
}
