// Stand-in for MPAndroidChart's axis base: range, labels, grid and label formatter of an axis.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import formatter.ValueFormatter;

/**
 * What x and y axes share.
 */
public abstract class AxisBase extends ComponentBase {

    private float axisMinimum = 0f;
    private float axisMaximum = 0f;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private boolean drawGridLines = true;
    private DashPathEffect gridDashPathEffect = null;
    private ValueFormatter valueFormatter;

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    public float getAxisMinimum() {
        return this.axisMinimum;
    }

    public float getAxisMaximum() {
        return this.axisMaximum;
    }

    /** Sets the number of labels, kept between 2 and 25. */
    public void setLabelCount(int count) {
        this.labelCount = Math.max(2, Math.min(25, count));
    }

    /** Sets the number of labels, kept between 2 and 25; force draws exactly that many. */
    public void setLabelCount(int count, boolean force) {
        setLabelCount(count);
        this.forceLabels = force;
    }

    public int getLabelCount() {
        return this.labelCount;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        this.gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }
}
