// Stand-in for MPAndroidChart's chart base: a plain view that holds its data, description and legend and draws them simply.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.LegendRenderer;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * What every chart view shares: its data, texts, touch settings, listeners and offsets.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected T data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final LegendRenderer legendRenderer = new LegendRenderer(this.legend);
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private Highlight[] indicesToHighlight;
    private Highlight[] lastHighlighted;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    protected float extraLeftOffset;
    protected float extraTopOffset;
    protected float extraRightOffset;
    protected float extraBottomOffset;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return this.data;
    }

    public void setData(T data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Drops the data and the highlights. */
    public void clear() {
        this.data = null;
        this.indicesToHighlight = null;
        this.lastHighlighted = null;
        invalidate();
    }

    /** Redraws after the data changed. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public Description getDescription() {
        return this.description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return this.legend;
    }

    public LegendRenderer getLegendRenderer() {
        return this.legendRenderer;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    public void highlightValues(Highlight[] highs) {
        this.indicesToHighlight = highs;
        invalidate();
    }

    public void setLastHighlighted(Highlight[] highs) {
        this.lastHighlighted = highs;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        this.gestureListener = listener;
    }

    public void setExtraLeftOffset(float offset) {
        this.extraLeftOffset = offset;
    }

    public void setExtraTopOffset(float offset) {
        this.extraTopOffset = offset;
    }

    public void setExtraRightOffset(float offset) {
        this.extraRightOffset = offset;
    }

    public void setExtraBottomOffset(float offset) {
        this.extraBottomOffset = offset;
    }

    /** Shows the values at once; the stand-in has no animation. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.touchEnabled) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && this.gestureListener != null) {
            this.gestureListener.onChartSingleTapped(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.data == null) {
            this.textPaint.setColor(Color.rgb(247, 189, 51));
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setTextSize(getResources().getDisplayMetrics().density * 12f);
            canvas.drawText(this.noDataText, getWidth() / 2f, getHeight() / 2f, this.textPaint);
            return;
        }
        drawData(canvas);
        if (this.description.isEnabled()) {
            this.textPaint.setColor(this.description.getTextColor());
            this.textPaint.setTextSize(this.description.getTextSize());
            this.textPaint.setTextAlign(this.description.getTextAlign());
            MPPointF position = this.description.getPosition();
            float x = position != null ? position.x : getWidth() - this.textPaint.getTextSize();
            float y = position != null ? position.y : getHeight() - this.textPaint.getTextSize();
            canvas.drawText(this.description.getText(), x, y, this.textPaint);
        }
    }

    /** Draws the data; called only when there is data. */
    protected abstract void drawData(Canvas canvas);
}
