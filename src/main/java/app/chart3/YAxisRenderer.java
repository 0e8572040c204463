/*
 * Renders a Y axis on the left or right edge of the chart content area: value labels, the axis
 * line and horizontal grid lines. transformValues is the shared step: it writes each axis entry
 * into the y slot of an x/y pair and maps the array to pixels, so labels and grid lines sit at the
 * same heights. The side comes from axis3.dependency. For labels, labelCountForce also decides
 * whether the text sits outside or inside the content edge.
 */
package app.chart3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.ui.listeners.DiaryMediaHelper;

import chart2.YAxis;

import java.util.ArrayList;

public final class YAxisRenderer extends AxisRenderer {

    public final YAxis axis3;
    public final Path path = new Path();

    public final RectF clipBounds = new RectF();
    public final Path linePath;
    /**
     * Pixel pairs built by transformValues, reallocated when the label count changes; callers get
     * this same array back.
     */
    public float[] values = new float[2];
    public final float[] tempPoints;

    public final float[] transformValues() {
        int length = this.values.length;
        chart2.AxisBase axis = this.axis3;
        int count = axis.labelCount;
        // The array is reused while its length equals twice labelCount; e.g. 5 labels need 10
        // floats.
        boolean sizeMatches = length == (2 * count);

        if (sizeMatches==false) {
            int size = axis.labelCount * 2;
            this.values = new float[size];
        }
        float[] floats = this.values;


        int idx = 0;
        while (idx < floats.length) {
            // Only the y slot of each pair gets the entry value; the x slots are not written here.
            floats[idx + 1] = axis.entries[idx / 2];
            idx += 2;
        }

        // Mapped in place, so the returned array holds pixel coordinates.
        transformer.mapPoints2(floats);
        return floats;


    }

    public final void drawLabels(Canvas android)
    {
        YAxis axis3 = this.axis3;
        // Labels are drawn only when both the axis and its labels are enabled.
        boolean ae= axis3.enabled == true && axis3.drawLabels == true;
        if (ae==true) {
            float[] positions = transformValues();
            Paint labelPaint = this.labelPaint;
            Typeface tf = axis3.typeface;
            labelPaint.setTypeface(tf);
            labelPaint.setTextSize(axis3.textSize);
            labelPaint.setColor(axis3.textColor);


            float xOffset = axis3.xOffset;


            float yOffset = axis3.yOffset;

            String maxWidthLabel = "A";


            // The height of "A" divided by 2.5, plus yOffset, moves each label's baseline down
            // from its grid line; e.g. height 10 and yOffset 2 give 6 pixels.
            float textHeight = utils.ChartDefaults.measureTextHeight(labelPaint, maxWidthLabel);

            float half = 2.5F;
            float bot = textHeight / half;
            bot = bot + yOffset;

            chart2.AxisDependency dependency = axis3.dependency;
            int labelCountForce = axis3.labelCountForce;
            chart2.AxisDependency yx = chart2.AxisDependency.LEFT;

            chart.ViewPortHandler handler = (chart.ViewPortHandler) this.holder;

            float x;

            // Left axis: labelCountForce 1 right-aligns text that ends xOffset left of the content
            // edge; otherwise left-aligned text starts xOffset inside it. The right axis mirrors
            // this.
            if (dependency == yx) {
                if (labelCountForce == 1) {


                    Paint.Align answer = Paint.Align.RIGHT;

                    labelPaint.setTextAlign(answer);
                    float leftX = handler.contentRect.left - xOffset;
                    x = leftX;
                } else{
                    x = handler.contentRect.left + xOffset;
                    Paint.Align a = Paint.Align.LEFT;
                    labelPaint.setTextAlign(a);
                }
            } else {
               int rights= labelCountForce;

                if (rights == 1) {
                    labelPaint.setTextAlign(Paint.Align.LEFT);

                    x = handler.contentRect.right + xOffset;
                } else{
                    labelPaint.setTextAlign(Paint.Align.RIGHT);
                    x = handler.contentRect.right - xOffset;
                }
            }


            // Index 0 is skipped unless drawBottomYLabelEntry is set, and the last index unless
            // drawTopYLabelEntry is set; e.g. 5 labels with both off draw indices 1 to 3.
            boolean bottomStarts = axis3.drawBottomYLabelEntry;
            int end = bottomStarts==false ? 1 : 0;

            boolean drawTop = axis3.drawTopYLabelEntry == true;

            int outer = drawTop==true ? axis3.labelCount : axis3.labelCount - 1;

            while (end < outer) {
                boolean nonNegative = end >= 0;
                boolean inside = end < axis3.entries.length;

                // An index outside entries draws an empty string instead of throwing.
                String formattedValue = nonNegative && inside ? axis3.getValueFormatter().getFormattedValue(axis3.entries[end]) : "";

                // The y comes from the mapped y slot of pair end.
                android.drawText(formattedValue, x + 0.0F, positions[(end * 2) + 1] + bot, labelPaint);

                end++;
            }
        }
    }

    /**
     * draws the y-axis line to the screen
     */
    public final void drawAxisLine(Canvas android3)
    {

        YAxis axis = this.axis3;

        boolean enabled = axis.enabled;

        // Nothing is drawn unless both the axis and its line are enabled.
        if ( (enabled==false) || (axis.drawAxisLine==false)) {
            return;
        }

        Paint axisLinePaint = this.axisLinePaint;
        int color = axis.axisLineColor;
        axisLinePaint.setColor(color);

        float lineWidth = axis.axisLineWidth;
        axisLinePaint.setStrokeWidth(lineWidth);

        chart2.AxisDependency dependency= axis.dependency;

        chart2.AxisDependency dependency3 = chart2.AxisDependency.LEFT;


        chart.ViewPortHandler handler = (chart.ViewPortHandler) this.holder;
        // The line runs from the top to the bottom of the content area, at its left edge for a
        // LEFT axis and at its right edge otherwise.
        boolean left=dependency==dependency3;

        if (left==true) {


            RectF rect=handler.contentRect;
            float top2=rect.top;
            float bottom2=rect.bottom;
            float right2=rect.left;

            android3.drawLine(right2,top2,right2,bottom2,axisLinePaint);
            return;
        }else{

            RectF rect=handler.contentRect;
            float top2=rect.top;
            float bottom2=rect.bottom;
            float right2=rect.right;

            android3.drawLine(right2,top2,right2,bottom2,axisLinePaint);
            return;
        }
    }

    /**
     * draws the horizontal grid lines at the entry positions
     */
    public final void drawGridLines(Canvas c)
    {
        YAxis axis3 = this.axis3;
        boolean end1= axis3.enabled==true && axis3.drawGridLines==true;

        if (!(end1)) return;

       // The canvas state is saved so the clip set below is undone by restoreToCount at the end.
       int  sc = c.save();


        this.clipBounds.set(((chart.ViewPortHandler) this.holder).contentRect);



        RectF rect12 = this.clipBounds;

        chart2.AxisBase axisBase = this.axis;
        float lw3= axisBase.gridLineWidth;


        // The clip grows up and down by the grid line width; e.g. width 1 turns top 10 and bottom
        // 200 into 9 and 201, with left and right unchanged.
        float offset = -(lw3);

        float old2=  rect12.left;
         float old1 = rect12.top;

        float old3 = rect12.right;

        float right2 = rect12.bottom;
        rect12.left =old2;
        rect12.top=old1 + offset;
        rect12.right=old3;
        rect12.bottom=right2 - offset;


        c.clipRect(rect12);

        // Same pixel heights as the labels, since both come from transformValues.
        float[] positions = transformValues();

        Paint gridPaint = this.gridPaint;

        int color1 = axis3.gridColor;
        gridPaint.setColor(color1);

        float newLW=  axis3.gridLineWidth;
        gridPaint.setStrokeWidth(newLW);

        PathEffect gridPathEffect = axis3.gridDashPathEffect;
        gridPaint.setPathEffect(gridPathEffect);

        Path gridLinePath = this.path;

        gridLinePath.reset();


        // Each grid line spans the full content width at one mapped y and is drawn by itself
        // before the path is reset.
        for (int idx=0; idx<positions.length;idx+=2){
            float startX = ((chart.ViewPortHandler) this.holder).contentRect.left;

            int yIndex = idx + 1;

            float y = positions[yIndex];

            float lineToY = y;

            gridLinePath.moveTo(startX, lineToY);
            float right43 = ((chart.ViewPortHandler) this.holder).contentRect.right;
            float lineThirdX = right43;

            float lineThirdY = y;
            gridLinePath.lineTo(lineThirdX, lineThirdY);

            c.drawPath(gridLinePath, gridPaint);
            gridLinePath.reset();
        }

        c.restoreToCount(sc);
    }

    /**
     * Resets the limit line buffers; a non-empty limit line list is not supported and throws.
     */
    public final void  prepareLimitLines()
    {
        ArrayList limitLines = this.axis3.limitLines;
        // A null or empty list returns without touching tempPoints or linePath.
        if (limitLines != null)
        {
            int size=  limitLines.size();
            if (size > 0) {

                float[] points = this.tempPoints;


                int nidx = 0;
                points[nidx] = 0;
                int rb = 1;

                points[rb] = 0;

                this.linePath.reset();


                if (limitLines.size() > 0) {
                    limitLines.get(0).getClass();
                    throw new ClassCastException();
                }
            }
        }


    }

    public YAxisRenderer( chart.ViewPortHandler viewPortHandler,  YAxis  yAxis,  DiaryMediaHelper ktx) {
        super(viewPortHandler, ktx, yAxis);
        new Path();
        new RectF();
        this.linePath = new Path();
        this.tempPoints = new float[2];
        new RectF();
        this.axis3 = yAxis;

        chart.ViewPortHandler handler = viewPortHandler;


        // Without a view port handler the label paint keeps its defaults; otherwise it becomes
        // opaque black with a 10 dp text size converted to pixels.
        boolean cool= handler !=null;

        if (cool==false) {
            return;
        }else{
            Paint labelPaint = this.labelPaint;

            int color = 0xff000000;
            labelPaint.setColor(color);

            float newTextSize = 10f;
            labelPaint.setTextSize(utils.ChartDefaults.convertDp(newTextSize));

            // a separate paint that is configured but not kept
            Paint paint = new Paint(1);

            paint.setColor(-7829368);
            float arg1 = 1f;
            paint.setStrokeWidth(arg1);

            Paint.Style style = Paint.Style.STROKE;
            paint.setStyle(style);

            return;
        }

    }

}
