/*
 * Shared state and range logic for chart axes: bounds, label settings, formatter, and grid and
 * axis-line styling, layered on the LabelStyle text fields. computeRange derives the bounds from
 * data extremes and honours bounds fixed earlier through setAxisMinimum and setAxisMaximum.
 * getLongestLabel formats the current entries to find the widest label text.
 */
package chart2;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import formatter.FixedDecimalFormatter;
import formatter.ValueFormatter;
import utils.ChartDefaults;

import java.util.ArrayList;

public abstract class AxisBase extends LabelStyle {

    /**
     * Either derived from data by computeRange or fixed by the setters. After any of those three
     * methods, axisRange holds the absolute difference of the bounds.
     */
    public float mAxisMinimum = 0.0f, mAxisMaximum = 0.0f;
    public float axisRange = 0.0f;

    public boolean hasCustomMin = false, hasCustomMax = false;

    public int entryCount;
    public int decimals;
    public ValueFormatter formatter;

    public final ArrayList limitLines;

    public final boolean drawLimitLines = true;

    public final boolean drawAxisLine = true;
    public final int axisLineColor = Color.GRAY;
    public final float axisLineWidth = 1f;

    public float[] entries = new float[]{};
    public int labelCount = 6;

    public boolean forceLabels = false;

    /**
     * axis space from the largest value to the top
     */
    public float mSpaceMax = 0.f;

    public float mSpaceMin = 0.f;

    public final int minLabelCount = 2;
    public final int maxLabelCount = 25;

    public float granularity = 1f;

    public boolean inverted = false;

    public boolean drawGridLines = true;
    public final int gridColor = Color.GRAY;
    public final float gridLineWidth = 1f;
    public DashPathEffect gridDashPathEffect = null;

    public boolean drawLabels = true;

    public AxisBase() {
        this.textSize = ChartDefaults.convertDpToPixel(10f);
        this.xOffset = ChartDefaults.convertDpToPixel(5f);
        this.yOffset = ChartDefaults.convertDpToPixel(5f);
        limitLines = new ArrayList();
    }

    public void computeRange(float min, float max) {
        // Padding applies only to bounds derived from data: with min 2, max 8, mSpaceMin 1,
        // mSpaceMax 0.5 and no custom bounds, the range becomes 1 to 8.5.
        float minimum = this.hasCustomMin ? this.mAxisMinimum : (min - this.mSpaceMin);
        float maximum = this.hasCustomMax ? this.mAxisMaximum : (max + this.mSpaceMax);
        float spanRange = Math.abs(maximum - minimum);

        // A zero span is widened by one each way, even for custom bounds: min and max both 5
        // become 4 to 6, giving axisRange 2.
        if (spanRange == 0.0F) {
            maximum = maximum + 1.0F;
            minimum = minimum - 1.0F;
        }

        this.mAxisMinimum = minimum;
        this.mAxisMaximum = maximum;
        this.axisRange = Math.abs(maximum - minimum);
    }

    public final String getLongestLabel() {
        String longest = "";

        for(int i = 0; i < this.entries.length; ++i) {
            // Strict less-than keeps the first of equally long labels, null results are ignored,
            // and an empty entries array returns the empty string.
            String text = i >= 0 && i < this.entries.length ? this.getValueFormatter().format(this.entries[i]) : "";
            if (text != null && longest.length() < text.length()) {
                longest = text;
            }
        }

        return longest;
    }

    public final ValueFormatter getValueFormatter() {
        // A null formatter, or a FixedDecimalFormatter whose decimalPlaces differs from decimals,
        // is replaced. Any other formatter type is kept, so a custom formatter survives changes to
        // decimals.
        if (this.formatter == null || this.formatter instanceof FixedDecimalFormatter && ((FixedDecimalFormatter)this.formatter).decimalPlaces != decimals) {
            this.formatter = new FixedDecimalFormatter(this.decimals);
        }

        return this.formatter;
    }

    public final void setAxisMaximum(float yMax) {
        this.hasCustomMax = true;
        this.mAxisMaximum = yMax;
        this.axisRange = Math.abs(yMax - this.mAxisMinimum);
    }

    public final void setAxisMinimum(float yMin) {
        this.hasCustomMin = true;
        this.mAxisMinimum = yMin;
        this.axisRange = Math.abs(this.mAxisMaximum - yMin);
    }

    /**
     * Clamps the count to the range 2 to 25 (1 becomes 2, 40 becomes 25) and always sets
     * forceLabels.
     */
    public final void setLabelCount(int count) {
        if (count > this.maxLabelCount) {
            count = this.maxLabelCount;
        }

        this.labelCount = count < this.minLabelCount ? this.minLabelCount : count;
        this.forceLabels = true;
    }
}
