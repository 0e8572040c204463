// Stand-in for MPAndroidChart's y axis: an axis on the left or right side.
package com.github.mikephil.charting.components;

/**
 * A vertical axis; each data set is drawn against one of the two.
 */
public class YAxis extends AxisBase {

    /** The side of the chart an axis, and the data sets drawn against it, belong to. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency axisDependency;

    public YAxis(AxisDependency position) {
        this.axisDependency = position;
    }

    /** As the axis base does, with a tenth of the range added above and below the data. */
    @Override
    public void calculate(float dataMin, float dataMax) {
        super.calculate(dataMin, dataMax);
        float space = (this.axisMaximum - this.axisMinimum) / 10f;
        if (!this.customAxisMin) {
            this.axisMinimum -= space;
        }
        if (!this.customAxisMax) {
            this.axisMaximum += space;
        }
    }
}
