// Stand-in for MPAndroidChart's bar chart: a plain view that holds its data and draws each entry as a simple bar.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;

/**
 * A bar chart view: one bar an entry, side by side in entry order, drawn against the left axis'
 * range when one is set and else from zero to the highest bar.
 */
public class BarChart extends Chart<BarData> {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return this.axisLeft;
    }

    @Override
    protected void drawData(Canvas canvas) {
        int count = this.data.getEntryCount();
        float max = 0f;
        for (BarDataSet set : this.data.getDataSets()) {
            for (BarEntry e : set.getValues()) {
                max = Math.max(max, e.getY());
            }
        }
        float min = 0f;
        if (this.axisLeft.getAxisMaximum() > this.axisLeft.getAxisMinimum()) {
            min = this.axisLeft.getAxisMinimum();
            max = this.axisLeft.getAxisMaximum();
        }
        if (count == 0 || max <= min) {
            return;
        }
        float barWidth = (float) getWidth() / count;
        int index = 0;
        for (BarDataSet set : this.data.getDataSets()) {
            this.barPaint.setColor(set.getColors().get(0));
            for (BarEntry e : set.getValues()) {
                float top = Math.max(0f, getHeight() - (e.getY() - min) / (max - min) * getHeight());
                canvas.drawRect(index * barWidth, top, (index + 1) * barWidth - 1f, getHeight(), this.barPaint);
                index++;
            }
        }
    }
}
