// Stand-in for MPAndroidChart's transformer: maps values to pixels linearly over the chart's axis ranges.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

/**
 * Converts between chart values and pixels of one chart's content area for one y axis.
 */
public class Transformer {

    private final RectF content;
    private final XAxis xAxis;
    private final YAxis yAxis;

    public Transformer(RectF content, XAxis xAxis, YAxis yAxis) {
        this.content = content;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    private static double span(float min, float max) {
        return max == min ? 1.0 : max - min;
    }

    public MPPointD getPixelForValues(float x, float y) {
        double px = this.content.left + (x - this.xAxis.getAxisMinimum()) / span(this.xAxis.getAxisMinimum(), this.xAxis.getAxisMaximum()) * this.content.width();
        double py = this.content.bottom - (y - this.yAxis.getAxisMinimum()) / span(this.yAxis.getAxisMinimum(), this.yAxis.getAxisMaximum()) * this.content.height();
        return MPPointD.getInstance(px, py);
    }

    public void getValuesByTouchPoint(float x, float y, MPPointD outputPoint) {
        float width = Math.max(1f, this.content.width());
        float height = Math.max(1f, this.content.height());
        outputPoint.x = this.xAxis.getAxisMinimum() + (x - this.content.left) / width * span(this.xAxis.getAxisMinimum(), this.xAxis.getAxisMaximum());
        outputPoint.y = this.yAxis.getAxisMinimum() + (this.content.bottom - y) / height * span(this.yAxis.getAxisMinimum(), this.yAxis.getAxisMaximum());
    }
}
