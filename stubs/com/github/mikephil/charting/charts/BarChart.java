// Stand-in for MPAndroidChart's bar chart: a plain view that keeps the bars it is given and draws no chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar chart view: one entry a bar.
 */
public class BarChart extends View {

    private final List<Entry> entries = new ArrayList<>();
    private String description = "";

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntries(List<Entry> values, String description) {
        this.entries.clear();
        this.entries.addAll(values);
        this.description = description;
        invalidate();
    }

    public List<Entry> getEntries() {
        return this.entries;
    }

    public String getDescription() {
        return this.description;
    }
}
