// Stand-in for MPAndroidChart's line chart: a plain view that holds its data and axes and draws each data set as a simple line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;

/**
 * A line chart view: one line a data set, against the left or the right y axis.
 */
public class LineChart extends Chart<LineData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private boolean pinchZoom = false;
    private boolean drawGridBackground = false;
    private int maxVisibleValueCount = 100;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return this.xAxis;
    }

    public YAxis getAxisLeft() {
        return this.axisLeft;
    }

    public YAxis getAxisRight() {
        return this.axisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return new Transformer(this, this.xAxis, which == YAxis.AxisDependency.LEFT ? this.axisLeft : this.axisRight);
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        this.maxVisibleValueCount = count;
    }

    /** The entry closest in x to the touch position, over all data sets, or null without data. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (this.data == null) {
            return null;
        }
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < this.data.getDataSetCount(); i++) {
            LineDataSet set = this.data.getDataSets().get(i);
            MPPointD value = MPPointD.getInstance(0, 0);
            getTransformer(set.getAxisDependency()).getValuesByTouchPoint(x, y, value);
            Entry e = set.getEntryForXValue((float) value.x);
            if (e != null && Math.abs(e.getX() - value.x) < bestDistance) {
                bestDistance = (float) Math.abs(e.getX() - value.x);
                best = new Highlight(e.getX(), e.getY(), x, y, i, set.getAxisDependency());
            }
        }
        return best;
    }

    @Override
    protected void drawData(Canvas canvas) {
        this.linePaint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : this.data.getDataSets()) {
            Transformer transformer = getTransformer(set.getAxisDependency());
            this.linePaint.setColor(set.getColors().get(0));
            this.linePaint.setStrokeWidth(set.getLineWidth());
            MPPointD last = null;
            for (Entry e : set.getValues()) {
                MPPointD point = transformer.getPixelForValues(e.getX(), e.getY());
                if (last != null) {
                    canvas.drawLine((float) last.x, (float) last.y, (float) point.x, (float) point.y, this.linePaint);
                }
                last = point;
            }
        }
    }
}
