// Stand-in for MPAndroidChart's axis base: range, labels, grid and label formatter of an axis.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import formatter.ValueFormatter;

/**
 * What x and y axes share.
 */
public abstract class AxisBase extends ComponentBase {

    protected float axisMinimum = 0f;
    protected float axisMaximum = 0f;
    protected boolean customAxisMin = false;
    protected boolean customAxisMax = false;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private boolean drawGridLines = true;
    private DashPathEffect gridDashPathEffect = null;
    private ValueFormatter valueFormatter;

    public void setAxisMinimum(float min) {
        this.customAxisMin = true;
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.customAxisMax = true;
        this.axisMaximum = max;
    }

    /** Takes the data's range where no minimum or maximum was set; an empty range grows by one each way. */
    public void calculate(float dataMin, float dataMax) {
        float min = this.customAxisMin ? this.axisMinimum : dataMin;
        float max = this.customAxisMax ? this.axisMaximum : dataMax;
        if (max == min) {
            max += 1f;
            min -= 1f;
        }
        this.axisMinimum = min;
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

    public boolean isDrawGridLinesEnabled() {
        return this.drawGridLines;
    }

    public DashPathEffect getGridDashPathEffect() {
        return this.gridDashPathEffect;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        this.gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** The label of an axis value: the formatter's text, else the plain number. */
    public String getFormattedLabel(float value) {
        return this.valueFormatter != null ? this.valueFormatter.format(value) : String.valueOf(value);
    }
}
