// Stand-in for MPAndroidChart's description: the text drawn in a corner of the chart.
package com.github.mikephil.charting.components;

import android.graphics.Paint;

import com.github.mikephil.charting.utils.MPPointF;

/**
 * The chart's description text, its alignment and an optional fixed position.
 */
public class Description extends ComponentBase {

    private String text = "";
    private MPPointF position;
    private Paint.Align textAlign = Paint.Align.RIGHT;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setPosition(float x, float y) {
        if (this.position == null) {
            this.position = new MPPointF(x, y);
        } else {
            this.position.x = x;
            this.position.y = y;
        }
    }

    public MPPointF getPosition() {
        return this.position;
    }

    public void setTextAlign(Paint.Align align) {
        this.textAlign = align;
    }

    public Paint.Align getTextAlign() {
        return this.textAlign;
    }
}
