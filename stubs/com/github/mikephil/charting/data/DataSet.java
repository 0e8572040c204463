// Stand-in for MPAndroidChart's data set: the entries of one series with its label, colours and value style.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import formatter.ValueFormatter;

/**
 * One series of a chart.
 */
public class DataSet<T extends Entry> {

    private final List<T> values;
    private String label;
    private List<Integer> colors = new ArrayList<>();
    private final List<Integer> valueColors = new ArrayList<>();
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private ValueFormatter valueFormatter;
    private float formSize = Float.NaN;
    private float formLineWidth = Float.NaN;
    private DashPathEffect formLineDashEffect;
    private boolean drawValues = true;
    private boolean drawIcons = true;
    private float valueTextSize = 17f;

    public DataSet(List<T> values, String label) {
        this.values = values != null ? values : new ArrayList<T>();
        this.label = label;
        this.colors.add(Color.rgb(140, 234, 255));
        this.valueColors.add(Color.BLACK);
    }

    public List<T> getValues() {
        return this.values;
    }

    public int getEntryCount() {
        return this.values.size();
    }

    public T getEntryForIndex(int index) {
        return this.values.get(index);
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Integer> getColors() {
        return this.colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColor(int color) {
        this.colors = new ArrayList<>();
        this.colors.add(color);
    }

    public void setValueTextColor(int color) {
        this.valueColors.clear();
        this.valueColors.add(color);
    }

    public YAxis.AxisDependency getAxisDependency() {
        return this.axisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.axisDependency = dependency;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void setFormSize(float formSize) {
        this.formSize = formSize;
    }

    public void setFormLineWidth(float formLineWidth) {
        this.formLineWidth = formLineWidth;
    }

    public void setFormLineDashEffect(DashPathEffect dashPathEffect) {
        this.formLineDashEffect = dashPathEffect;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return this.drawValues;
    }

    public void setDrawIcons(boolean enabled) {
        this.drawIcons = enabled;
    }

    public boolean isDrawIconsEnabled() {
        return this.drawIcons;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = Utils.convertDpToPixel(size);
    }

    public float getValueTextSize() {
        return this.valueTextSize;
    }

    public int getValueTextColor() {
        return this.valueColors.get(0);
    }

    /** The text of a value: the formatter's, else the plain number. */
    public String getFormattedValue(float value) {
        return this.valueFormatter != null ? this.valueFormatter.format(value) : String.valueOf(value);
    }

    /** The entry whose x is closest to xValue, or null when the set is empty. */
    public T getEntryForXValue(float xValue) {
        T best = null;
        for (T e : this.values) {
            if (best == null || Math.abs(e.getX() - xValue) < Math.abs(best.getX() - xValue)) {
                best = e;
            }
        }
        return best;
    }
}
