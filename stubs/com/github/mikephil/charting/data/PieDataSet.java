// Stand-in for MPAndroidChart's pie data set: the slices of a pie with their spacing and value line style.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * The slices of a pie chart.
 */
public class PieDataSet extends DataSet<PieEntry> {

    /** Whether a value label is drawn inside its slice or outside with a line. */
    public enum ValuePosition {
        INSIDE_SLICE, OUTSIDE_SLICE
    }

    private float sliceSpace = 0f;
    private float shift = 18f;
    private ValuePosition xValuePosition = ValuePosition.INSIDE_SLICE;
    private ValuePosition yValuePosition = ValuePosition.INSIDE_SLICE;
    private int valueLineColor = Color.BLACK;
    private float valueLinePart1Length = 0.3f;

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }

    /** Sets the space between slices in dp, at most 20. */
    public void setSliceSpace(float spaceDp) {
        this.sliceSpace = Utils.convertDpToPixel(Math.max(0f, Math.min(20f, spaceDp)));
    }

    public void setSelectionShift(float shift) {
        this.shift = Utils.convertDpToPixel(shift);
    }

    public void setXValuePosition(ValuePosition position) {
        this.xValuePosition = position;
    }

    public void setYValuePosition(ValuePosition position) {
        this.yValuePosition = position;
    }

    public void setValueLineColor(int color) {
        this.valueLineColor = color;
    }

    public void setValueLinePart1Length(float length) {
        this.valueLinePart1Length = length;
    }
}
