// Stand-in for MPAndroidChart's line chart: a plain view that holds its data and axes and draws each data set as a simple line, with the axes' labels, the values and the legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * A line chart view: one line a data set, against the left or the right y axis. An axis without a
 * set range takes the data's; the axes' labels stand outside the content area, the legend above it.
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
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();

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
        calculateOffsets();
        return new Transformer(this.content, this.xAxis, which == YAxis.AxisDependency.LEFT ? this.axisLeft : this.axisRight);
    }

    /** Takes the axes' ranges from the data, where they are not set, and redraws. */
    @Override
    public void notifyDataSetChanged() {
        if (this.data != null) {
            float[] x = range(null);
            float[] left = range(YAxis.AxisDependency.LEFT);
            float[] right = range(YAxis.AxisDependency.RIGHT);
            if (x[0] <= x[1]) {
                this.xAxis.calculate(x[0], x[1]);
                this.axisLeft.calculate(left[0] <= left[1] ? left[0] : right[0], left[0] <= left[1] ? left[1] : right[1]);
                this.axisRight.calculate(right[0] <= right[1] ? right[0] : left[0], right[0] <= right[1] ? right[1] : left[1]);
            }
        }
        super.notifyDataSetChanged();
    }

    /** The lowest and highest x (without an axis) or y of the sets against that axis; min above max without any. */
    private float[] range(YAxis.AxisDependency axis) {
        float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};
        for (LineDataSet set : this.data.getDataSets()) {
            if (axis != null && set.getAxisDependency() != axis) {
                continue;
            }
            for (Entry e : set.getValues()) {
                range[0] = Math.min(range[0], axis == null ? e.getX() : e.getY());
                range[1] = Math.max(range[1], axis == null ? e.getX() : e.getY());
            }
        }
        return range;
    }

    /** The axis' label values, evenly from its minimum to its maximum. */
    private static float[] labels(AxisBase axis) {
        int count = axis.getLabelCount();
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = axis.getAxisMinimum() + i * (axis.getAxisMaximum() - axis.getAxisMinimum()) / (count - 1);
        }
        return values;
    }

    private float labelWidth(YAxis axis) {
        float width = 0f;
        this.labelPaint.setTextSize(axis.getTextSize());
        for (float value : labels(axis)) {
            width = Math.max(width, this.labelPaint.measureText(axis.getFormattedLabel(value)));
        }
        return width;
    }

    private boolean legendShown() {
        return getLegend().isEnabled() && getLegend().getEntries().length > 0;
    }

    /** The content area: the view less the axes' labels, the legend and the extra offsets. */
    private void calculateOffsets() {
        float pad = Utils.convertDpToPixel(5f);
        float left = this.axisLeft.isEnabled() ? labelWidth(this.axisLeft) + 2 * pad : pad;
        float right = this.axisRight.isEnabled() ? labelWidth(this.axisRight) + 2 * pad : 2 * pad;
        float top = pad + (legendShown() ? getLegend().getTextSize() + 2 * getLegend().getYOffset() : 0f);
        float bottom = pad + (this.xAxis.isEnabled() ? this.xAxis.getTextSize() + this.xAxis.getYOffset() : 0f);
        this.content.set(left + this.extraLeftOffset, top + this.extraTopOffset,
                getWidth() - right - this.extraRightOffset, getHeight() - bottom - this.extraBottomOffset);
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
        calculateOffsets();
        drawAxes(canvas);
        this.linePaint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : this.data.getDataSets()) {
            Transformer transformer = getTransformer(set.getAxisDependency());
            this.linePaint.setColor(set.getColors().get(0));
            this.linePaint.setStrokeWidth(set.getLineWidth());
            this.linePaint.setPathEffect(set.getDashPathEffect());
            Path line = new Path();
            MPPointD last = null;
            for (Entry e : set.getValues()) {
                MPPointD point = transformer.getPixelForValues(e.getX(), e.getY());
                if (last == null) {
                    line.moveTo((float) point.x, (float) point.y);
                } else if (set.getMode() == LineDataSet.Mode.STEPPED) {
                    line.lineTo((float) point.x, (float) last.y);
                }
                line.lineTo((float) point.x, (float) point.y);
                last = point;
            }
            canvas.drawPath(line, this.linePaint);
            drawValues(canvas, set, transformer);
        }
        drawLegend(canvas);
    }

    /** Each entry's icon and value text, where the set draws them. */
    private void drawValues(Canvas canvas, LineDataSet set, Transformer transformer) {
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.labelPaint.setTextSize(set.getValueTextSize());
        this.labelPaint.setColor(set.getValueTextColor());
        for (Entry e : set.getValues()) {
            MPPointD point = transformer.getPixelForValues(e.getX(), e.getY());
            Drawable icon = e.getOutboundIcon() != null ? e.getOutboundIcon() : e.getIcon();
            if (set.isDrawIconsEnabled() && icon != null) {
                int w = icon.getIntrinsicWidth() / 2;
                int h = icon.getIntrinsicHeight() / 2;
                icon.setBounds((int) point.x - w, (int) point.y - h, (int) point.x + w, (int) point.y + h);
                icon.draw(canvas);
            }
            if (set.isDrawValuesEnabled()) {
                canvas.drawText(set.getFormattedValue(e.getY()), (float) point.x, (float) point.y - Utils.convertDpToPixel(5f), this.labelPaint);
            }
        }
    }

    /** The grid lines and labels of the x axis below the content and of the y axes beside it. */
    private void drawAxes(Canvas canvas) {
        float pad = Utils.convertDpToPixel(5f);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setColor(0xFF808080);
        if (this.xAxis.isEnabled()) {
            this.labelPaint.setTextSize(this.xAxis.getTextSize());
            this.labelPaint.setColor(this.xAxis.getTextColor());
            this.labelPaint.setTextAlign(Paint.Align.LEFT);
            Transformer transformer = getTransformer(YAxis.AxisDependency.LEFT);
            for (float value : labels(this.xAxis)) {
                float x = (float) transformer.getPixelForValues(value, 0f).x;
                if (this.xAxis.isDrawGridLinesEnabled()) {
                    this.gridPaint.setPathEffect(this.xAxis.getGridDashPathEffect());
                    Path grid = new Path();
                    grid.moveTo(x, this.content.top);
                    grid.lineTo(x, this.content.bottom);
                    canvas.drawPath(grid, this.gridPaint);
                }
                String label = this.xAxis.getFormattedLabel(value);
                float width = this.labelPaint.measureText(label);
                float left = Math.max(pad, Math.min(getWidth() - width - pad, x - width / 2));
                canvas.drawText(label, left, this.content.bottom + this.xAxis.getYOffset() + this.xAxis.getTextSize(), this.labelPaint);
            }
        }
        for (YAxis axis : new YAxis[]{this.axisLeft, this.axisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean left = axis == this.axisLeft;
            this.labelPaint.setTextSize(axis.getTextSize());
            this.labelPaint.setColor(axis.getTextColor());
            this.labelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            Transformer transformer = getTransformer(left ? YAxis.AxisDependency.LEFT : YAxis.AxisDependency.RIGHT);
            for (float value : labels(axis)) {
                float y = (float) transformer.getPixelForValues(0f, value).y;
                if (axis.isDrawGridLinesEnabled()) {
                    this.gridPaint.setPathEffect(axis.getGridDashPathEffect());
                    canvas.drawLine(this.content.left, y, this.content.right, y, this.gridPaint);
                }
                float baseline = Math.max(axis.getTextSize(), Math.min(getHeight(), y + axis.getTextSize() / 2));
                canvas.drawText(axis.getFormattedLabel(value), left ? this.content.left - pad : this.content.right + pad, baseline, this.labelPaint);
            }
        }
    }

    /** The legend's entries in a row, each its form and label, above or below the content. */
    private void drawLegend(Canvas canvas) {
        if (!legendShown()) {
            return;
        }
        Legend legend = getLegend();
        Paint paint = getLegendRenderer().getLabelPaint();
        float form = Utils.convertDpToPixel(8f);
        float space = Utils.convertDpToPixel(6f);
        float width = 0f;
        for (LegendEntry entry : legend.getEntries()) {
            width += form + space + paint.measureText(entry.label == null ? "" : entry.label) + 2 * space;
        }
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT ? this.content.left
                : legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT ? this.content.right - width
                : (getWidth() - width) / 2;
        float baseline = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM
                ? getHeight() - legend.getYOffset() : legend.getYOffset() + legend.getTextSize();
        for (LegendEntry entry : legend.getEntries()) {
            this.linePaint.setStyle(Paint.Style.FILL);
            this.linePaint.setPathEffect(null);
            this.linePaint.setColor(entry.formColor);
            canvas.drawRect(x, baseline - form, x + form, baseline, this.linePaint);
            x += form + space;
            String label = entry.label == null ? "" : entry.label;
            canvas.drawText(label, x, baseline, paint);
            x += paint.measureText(label) + 2 * space;
        }
    }
}
