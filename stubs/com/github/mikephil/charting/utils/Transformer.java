// Stand-in for MPAndroidChart's transformer: maps values to pixels linearly over the chart's axis ranges.
package com.github.mikephil.charting.utils;

import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

/**
 * Converts between chart values and pixels of one chart view for one y axis.
 */
public class Transformer {

    private final View view;
    private final XAxis xAxis;
    private final YAxis yAxis;

    public Transformer(View view, XAxis xAxis, YAxis yAxis) {
        this.view = view;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    private static double span(float min, float max) {
        return max == min ? 1.0 : max - min;
    }

    public MPPointD getPixelForValues(float x, float y) {
        double px = (x - this.xAxis.getAxisMinimum()) / span(this.xAxis.getAxisMinimum(), this.xAxis.getAxisMaximum()) * this.view.getWidth();
        double py = this.view.getHeight() - (y - this.yAxis.getAxisMinimum()) / span(this.yAxis.getAxisMinimum(), this.yAxis.getAxisMaximum()) * this.view.getHeight();
        return MPPointD.getInstance(px, py);
    }

    public void getValuesByTouchPoint(float x, float y, MPPointD outputPoint) {
        int width = Math.max(1, this.view.getWidth());
        int height = Math.max(1, this.view.getHeight());
        outputPoint.x = this.xAxis.getAxisMinimum() + x / width * span(this.xAxis.getAxisMinimum(), this.xAxis.getAxisMaximum());
        outputPoint.y = this.yAxis.getAxisMinimum() + (height - y) / height * span(this.yAxis.getAxisMinimum(), this.yAxis.getAxisMaximum());
    }
}
