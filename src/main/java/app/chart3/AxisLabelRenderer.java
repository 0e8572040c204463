/*
 * Renders an X axis: it works out the value range shown on screen, sizes the labels, then draws
 * labels and vertical grid lines at the axis entries. Entry values become screen pixels through
 * the transformer, using interleaved x/y float arrays mapped in place. computeAxisRange feeds
 * computeAxisLabels, which stores the measured label height in axis2.gridLabelCount. Both drawing
 * methods read axis2.entries by index up to labelCount, so entries must hold at least labelCount
 * values.
 */
package app.chart3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.ui.listeners.DiaryMediaHelper;

import chart2.XAxis;

public final class AxisLabelRenderer extends AxisRenderer {

    /**
     * Reused pixel buffer for grid line positions; drawGridLines reallocates it whenever its
     * length is not twice labelCount.
     */
    public float[] points;
    public RectF clipBounds;
    public XAxis axis2;
    public Path linePath;
    public float[] positionBuffer;

    @Override
    public final void computeAxisRange(float min, float max) {

        chart.ViewPortHandler handler = (chart.ViewPortHandler) this.holder;
        // The range is rebuilt from the screen only when the content area is wider than 10 pixels;
        // otherwise the given min and max pass through unchanged.
        if (handler.contentRect.width() > 10) {
            // Fully zoomed out means xScale <= yScale and yScale <= 1; e.g. xScale 1 and yScale 1
            // keep the given range, while xScale 2 with yScale 1 switches to the screen edges.
            boolean fullyZoomedOut = (!(handler.xScale > handler.yScale)) && (!(handler.yScale > 1));
            // when zoomed in, the range is taken from the visible content edges
            if (fullyZoomedOut == false) {
                RectF rect = handler.contentRect;
                float left1 = rect.left;
                float left = rect.top;

                DiaryMediaHelper transformer = this.transformer;
                // Maps the top-left and top-right content corners back to chart values; their x
                // values become min and max, and both PointD instances are then returned to their
                // pool.
                chart.PointD ptD = transformer.mapPointNew(left1, left);
                RectF contentRect = handler.contentRect;
                chart.PointD ptD2 = transformer.mapPointNew(contentRect.right, contentRect.top);
                min = (float) ptD.x;
                max = (float) ptD2.x;
                chart.PointD.recycleInstance(ptD);
                chart.PointD.recycleInstance(ptD2);
            }
        }


        computeAxisLabels(min, max);
    }

    @Override
    public final void computeAxisLabels(float min, float max) {
        float cosHeight;

        // The base class computes the entries first; this override then measures the longest label
        // using the axis typeface and text size.
        super.computeAxisLabels(min, max);

        XAxis axis = axis2;
        String longest = axis.getLongestLabel();
        Paint labelPaint = this.labelPaint;


        Typeface typeface = axis.typeface;
        labelPaint.setTypeface(typeface);
        float newSize = axis.textSize;
        labelPaint.setTextSize(newSize);


        float sina, cosb, cosa, sinb, sinHeight;
        // labels are not rotated
        double angle = (0 % 360);
        utils.FSize mut = utils.ChartDefaults.measureText(labelPaint, longest);
        float minimumRadians = mut.width;
        float width2 = utils.ChartDefaults.measureTextHeight(labelPaint, "Q");

        cosb = (float) Math.cos(angle);
         sina = Math.abs(cosb * minimumRadians);

        cosa = (float) Math.cos((angle));
        sinb = (float) Math.sin((angle));
        cosHeight = Math.abs(cosa * width2);
        sinHeight = Math.abs((sinb) * width2);
        // With angle 0, sin is 0 and cos is 1, so the box is the label width by the height of "Q";
        // e.g. a 40 pixel wide label with text 12 high gives a 40 by 12 size.
        utils.FSize size = utils.FSize.create(sina + sinHeight, cosHeight + Math.abs((float) Math.sin(angle) * minimumRadians));

        Math.round(minimumRadians);
        utils.FSize fSize = mut;
        Math.round(width2);
        Math.round(size.width);
        // The rounded label height, e.g. 12.4 rounding to 12, is stored in axis.gridLabelCount.
        axis.gridLabelCount = Math.round(size.height);
        // Both FSize objects go back to their pool, so neither may be read after this.
        utils.FSize.pool.recycle(size);
        utils.FSize.pool.recycle(fSize);
    }

    /**
     * linePaint is used as the y of a label's first line; each further line of the same label sits
     * one text size lower.
     */
    public final void drawLabels(Canvas android2, float linePaint, utils.LabelLayout yAlign) {
        XAxis axis = axis2;
        int i = axis.labelCount;
        // Positions are interleaved x/y pairs, two slots per label; only the x slots get entry
        // values, and the y slots stay 0.
        i = i * 2;
        float[] positions = new float[i];
        int index = 0;
        Paint.Align old;

        while (index < (i)) {
            int entryIndex = index / 2;
            positions[index] = axis.entries[entryIndex];
            index += 2;
        }
        // Converts the entry values to pixel x coordinates in place.
        transformer.mapPoints2(positions);
        index = 0;
        while (index < i) {
            float x = positions[index];


            chart.ViewPortHandler viewPortHandler = (chart.ViewPortHandler) this.holder;
            // Labels whose pixel x falls outside the view port are not drawn.
            if (viewPortHandler.isInBoundsX(x)) {
                String formattedValue = axis.getValueFormatter().getFormattedValue(axis.entries[index / 2]);
                // A formatted value containing newlines becomes several lines; line idx is drawn
                // at linePaint + idx * textSize, e.g. text size 10 and linePaint 50 put the second
                // line at 60.
                String[] split = formattedValue.split("\n");

                int idx = 0;


                while (idx < split.length) {
                    Paint paint = this.labelPaint;
                    float lineProg = paint.getTextSize();
                    String heading = split[idx];
                    lineProg = (lineProg * idx + linePaint);
                    Paint.FontMetrics metrics = utils.ChartDefaults.fontMetricsBuffer;


                     float fontMetrics=   paint.getFontMetrics(metrics);
                    int hh = heading.length();
                    Rect rect11 = utils.ChartDefaults.textBoundsBuffer;
                    paint.getTextBounds(heading, 0, hh, rect11);

                    // Offsets that put the top-left of the text bounds at the anchor: minus the
                    // left bearing, and the ascent pushed below the baseline.
                    float r1 = (0.0F - rect11.left);
                    float r2 = (0.0F + -metrics.ascent);


                    // The align is forced to LEFT while drawing and restored afterwards, so the
                    // shared paint keeps its earlier align.
                    old = paint.getTextAlign();

                    Paint.Align altAlign =  Paint.Align.LEFT;
                    labelPaint.setTextAlign(altAlign);

                    // The layout shifts the box by fractions of its size: xAlign 0.5 on a 40 pixel
                    // wide label moves it 20 pixels left, and yAlign is scaled by the line spacing
                    // that getFontMetrics returned.
                    boolean equalZ = (yAlign.xAlign==0f) && (yAlign.yAlign==0f);

                    if (!equalZ) {
                        float labelWidth = rect11.width();
                        float offsetX = yAlign.xAlign * labelWidth;
                        r1 -= offsetX;
                        r2 -= (fontMetrics * yAlign.yAlign);
                    }
                   float newRectBottom= lineProg+(r2);
                    float newRectLeft  = x+ r1 ;
                    android2.drawText(heading, newRectLeft,newRectBottom, paint);
                    paint.setTextAlign(old);

                    // Unless drawTopLabels is set, only the first line of each label is drawn.
                    boolean singleLine = axis.drawTopLabels==false;
                    if (singleLine) {
                        break;
                    }
                    idx++;
                }
            }
            index += 2;
        }
    }

    /**
     * draws the vertical grid lines at the entry positions
     */
    public final void drawGridLines(Canvas c)
    {
        // Returns early unless both the grid lines and the axis are enabled.
        boolean endsWithGridLinesEnabled = axis2.drawGridLines;
        boolean endsWithAxisEnabled = axis2.enabled;

        if (endsWithGridLinesEnabled == false || endsWithAxisEnabled == false) {
            return;
        }

       // The canvas state is saved so that the clip, widened on the left and right by the grid
       // line width, is undone by restoreToCount at the end.
       int  clipRestoreCount = c.save();
        clipBounds.set(((chart.ViewPortHandler) this.holder).contentRect);


        chart2.AxisBase axisBase = this.axis;

        clipBounds.inset(-axisBase.gridLineWidth, 0.0F);
        c.clipRect(clipBounds);



        int valDim = axisBase.labelCount;
        int rights= valDim* 2;

        float[] buffer = points;

       boolean endsWithSquare= buffer.length != rights;

        if (endsWithSquare==true) {
            buffer = new float[axis2.labelCount * 2];
            points = buffer;
        }
        float[] positions = buffer;


        // Both slots of each pair get the entry value; only the mapped x decides where the line
        // goes.
        for (int i = 0; i < positions.length; i += 2) {
            int entryIndex = i / 2;
             float[] arr = axis2.entries;

            positions[i] = arr[entryIndex];
             float value = arr[entryIndex];
            int next = i + 1;
            positions[next] = value;
        }

        transformer.mapPoints2(positions);

        Paint gridPaint = this.gridPaint;

         int color = axis2.gridColor;
        gridPaint.setColor(color);
        float lw = axis2.gridLineWidth;
        gridPaint.setStrokeWidth(lw);
        this.gridPaint.setPathEffect(this.axis2.gridDashPathEffect);

        Path gridLinePath = linePath;

        gridLinePath.reset();

       int endsWithArrwaysVector= positions.length;

        for (int i = 0; i < endsWithArrwaysVector; i+=2) {
            float x = positions[i];
            float y = positions[i+1];

            // Each line spans the full content height at its mapped x and is drawn and reset by
            // itself, so the path never holds more than one line.
            gridLinePath.moveTo(x, ((chart.ViewPortHandler) this.holder).contentRect.bottom);
            gridLinePath.lineTo(x, ((chart.ViewPortHandler) this.holder).contentRect.top);
            c.drawPath(gridLinePath, gridPaint);
            gridLinePath.reset();
        }

        c.restoreToCount(clipRestoreCount);

    }

    public AxisLabelRenderer(chart.ViewPortHandler  viewPortHandler, DiaryMediaHelper  trans, chart2.AxisBase xAxis ) {
        super(viewPortHandler, trans, xAxis);
        this.axis2 = (XAxis) xAxis;
        // Starts at length 2; drawGridLines resizes it to match the label count.
        this.points = new float[2];
        this.clipBounds = new RectF();
        this.linePath = new Path();
    }
}
