// Stand-in for MPAndroidChart's pie chart: a plain view that holds its data and draws the slices as simple arcs.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * A pie chart view: one slice an entry of its single data set.
 */
public class PieChart extends Chart<PieData> {

    private float[] absoluteAngles = new float[]{};
    private float rotationAngle = 270f;
    private boolean usePercentValues = false;
    private boolean drawHole = true;
    private boolean drawCenterText = true;
    private boolean rotationEnabled = true;
    private boolean drawEntryLabels = true;
    private int entryLabelColor;
    private float entryLabelTextSize;
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Recomputes where each slice ends, as angles summed from the first slice. */
    @Override
    public void notifyDataSetChanged() {
        if (this.data != null) {
            PieDataSet set = this.data.getDataSet();
            float sum = this.data.getYValueSum();
            this.absoluteAngles = new float[set.getEntryCount()];
            float angle = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                angle += sum == 0f ? 0f : set.getEntryForIndex(i).getY() / sum * 360f;
                this.absoluteAngles[i] = angle;
            }
        }
        super.notifyDataSetChanged();
    }

    public float[] getAbsoluteAngles() {
        return this.absoluteAngles;
    }

    public float getRadius() {
        return Math.min(getWidth() - this.extraLeftOffset - this.extraRightOffset,
                getHeight() - this.extraTopOffset - this.extraBottomOffset) / 2f;
    }

    private float centerX() {
        return this.extraLeftOffset + (getWidth() - this.extraLeftOffset - this.extraRightOffset) / 2f;
    }

    private float centerY() {
        return this.extraTopOffset + (getHeight() - this.extraTopOffset - this.extraBottomOffset) / 2f;
    }

    public float distanceToCenter(float x, float y) {
        return (float) Math.hypot(x - centerX(), y - centerY());
    }

    /** The angle of the point around the centre, in degrees from 0 (right) clockwise. */
    public float getAngleForPoint(float x, float y) {
        float angle = (float) Math.toDegrees(Math.atan2(y - centerY(), x - centerX()));
        return angle < 0f ? angle + 360f : angle;
    }

    public float getRotationAngle() {
        return this.rotationAngle;
    }

    public void setRotationAngle(float angle) {
        this.rotationAngle = angle % 360f;
    }

    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return this.usePercentValues;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHole = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        this.drawCenterText = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
        this.rotationEnabled = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        this.drawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        this.entryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        this.entryLabelTextSize = size;
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<Integer> colors = this.data.getDataSet().getColors();
        float r = getRadius();
        RectF oval = new RectF(centerX() - r, centerY() - r, centerX() + r, centerY() + r);
        float start = 0f;
        for (int i = 0; i < this.absoluteAngles.length; i++) {
            this.slicePaint.setColor(colors.get(i % colors.size()));
            canvas.drawArc(oval, this.rotationAngle + start, this.absoluteAngles[i] - start, true, this.slicePaint);
            start = this.absoluteAngles[i];
        }
    }
}
