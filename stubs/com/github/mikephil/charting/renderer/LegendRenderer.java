// Stand-in for MPAndroidChart's legend renderer: holds the paint the legend labels are measured and drawn with.
package com.github.mikephil.charting.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.Legend;

/**
 * The paint of a legend's labels, in the legend's text size and colour.
 */
public class LegendRenderer {

    private final Legend legend;
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LegendRenderer(Legend legend) {
        this.legend = legend;
        this.labelPaint.setColor(Color.BLACK);
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
    }

    public Paint getLabelPaint() {
        this.labelPaint.setTextSize(this.legend.getTextSize());
        this.labelPaint.setColor(this.legend.getTextColor());
        return this.labelPaint;
    }
}
