/*
 * Base renderer that turns an axis's value range into evenly spaced label values stored on the
 * shared AxisBase. computeAxisRange picks the range, from the visible content area when zoomed or
 * from the given min and max otherwise, and then calls computeAxisLabels, which fills
 * axis.entries, axis.entryCount and axis.decimals. The paints are created only when a view port
 * handler is supplied.
 */
package app.chart3;

import chart2.AxisBase;
import utils.ChartDefaults;
import chart.PointD;
import chart.ViewPortHandler;
import app.dialog.ContextHolderBase;
import app.ui.listeners.DiaryMediaHelper;

import android.graphics.Paint;

import androidx.core.view.ViewCompat;

public abstract class AxisRenderer extends ContextHolderBase {

    public Paint gridPaint;
    public final AxisBase axis;
    public Paint labelPaint;
    public final DiaryMediaHelper transformer;
    public Paint axisLinePaint;

    public AxisRenderer(ViewPortHandler viewPortHandler, DiaryMediaHelper transformer, AxisBase xAxis) {
        super(viewPortHandler);
        this.transformer = transformer;
        this.axis = xAxis;
        if (viewPortHandler != null) {
            // Paint(1) enables anti-aliasing for the label text.
            Paint paint = new Paint(1);
            this.labelPaint = paint;
            Paint paint2 = new Paint();
            paint2.setColor(-7829368);
            paint2.setStrokeWidth(1.0f);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setAlpha(90);
            this.gridPaint = paint2;
            Paint paint3 = new Paint();
            paint3.setColor(ViewCompat.MEASURED_STATE_MASK);
            paint3.setStrokeWidth(1.0f);
            paint3.setStyle(Paint.Style.STROKE);
            this.axisLinePaint = paint3;
            Paint paint4 = new Paint(1);
            paint4.setStyle(Paint.Style.STROKE);
        }
    }

    public void computeAxisRange(float min, float max) {
        float max2;
        float min2;
        // The view port handler given to the constructor is kept by ContextHolderBase as holder.
        ViewPortHandler viewPortHandler = (ViewPortHandler) this.holder;
        if (viewPortHandler != null && viewPortHandler.contentRect.width() > ((float) 10)
                && (viewPortHandler.scale > viewPortHandler.minScale || viewPortHandler.minScale > 1.0f)) {
            // Mapping the content's top and bottom pixel edges gives the visible value range, with
            // bottom as min and top as max; both points go back to their pool once read.
            PointD p1 = this.transformer.mapPointNew(viewPortHandler.contentRect.left, viewPortHandler.contentRect.top);
            PointD p2 = this.transformer.mapPointNew(viewPortHandler.contentRect.left, viewPortHandler.contentRect.bottom);
            float min3 = (float) p2.y;
            float max3 = (float) p1.y;
            PointD.recycleInstance(p1);
            PointD.recycleInstance(p2);
            min2 = min3;
            max2 = max3;
        } else {
            min2 = min;
            max2 = max;
        }
        computeAxisLabels(min2, max2);
    }

    public void computeAxisLabels(float min, float max) {
        int count = this.axis.labelCount;
        double range = Math.abs(max - min);
        // No labels when the count is zero or the range is empty or infinite; entries becomes an
        // empty array.
        if (count == 0 || range <= 0.0d || Double.isInfinite(range)) {
            this.axis.entries = new float[0];
            this.axis.entryCount = 0;
            return;
        }
        double rawInterval = range / ((double) count);
        double interval = ChartDefaults.roundToSignificant(rawInterval);
        // With a set axis minimum, the axis granularity acts as a floor for the interval.
        if (this.axis.hasCustomMin && interval < this.axis.granularity) {
            interval = this.axis.granularity;
        }
        double intervalMagnitude = ChartDefaults.roundToSignificant(Math.pow(10.0d, (double) ((int) Math.log10(interval))));
        // If the leading digit of the interval exceeds 5, it rounds up to the next power of ten;
        // with a magnitude of 10, an interval of 70 becomes 100.
        if (((int) (interval / intervalMagnitude)) > 5 && Math.floor(intervalMagnitude * 10.0d) != 0.0d) {
            interval = Math.floor(intervalMagnitude * 10.0d);
        }
        if (this.axis.forceLabels) {
            // Forced labels spread count values exactly from min to max: min 0, max 10 and count 5
            // give 0, 2.5, 5, 7.5, 10.
            interval = ((float) range) / ((float) (count - 1));
            this.axis.entryCount = count;
            // The entries array is reused when large enough, so readers must stop at entryCount.
            if (this.axis.entries.length < count) {
                this.axis.entries = new float[count];
            }
            float v = min;
            for (int i = 0; i < count; i++) {
                this.axis.entries[i] = v;
                v = (float) (((double) v) + interval);
            }
        } else {
            // Labels fall on multiples of the interval inside the range: min 3, max 100 and
            // interval 20 give first 20 and last 100, so entries 20, 40, 60, 80, 100.
            double first = interval == 0.0d ? 0.0d : Math.ceil(((double) min) / interval) * interval;
            double last;
            if (interval == 0.0d) {
                last = 0.0d;
            } else {
                last = Math.floor(((double) max) / interval) * interval;
                // Step to the next representable double so the last label is included
                if (last != Double.POSITIVE_INFINITY) {
                    double shifted = last + 0.0d;
                    last = Double.longBitsToDouble(Double.doubleToRawLongBits(shifted) + (shifted >= 0.0d ? 1L : -1L));
                }
            }
            int entryCount;
            if (interval != 0.0d && last != first) {
                entryCount = 0;
                for (double f = first; f <= last; f += interval) {
                    entryCount++;
                }
            } else if (last == first) {
                entryCount = 1;
            } else {
                entryCount = 0;
            }
            this.axis.entryCount = entryCount;
            if (this.axis.entries.length < entryCount) {
                this.axis.entries = new float[entryCount];
            }
            double v2 = first;
            for (int i2 = 0; i2 < entryCount; i2++) {
                // Comparing equal to 0.0 also matches -0.0, which is replaced with 0.0 so no label
                // reads as negative zero.
                if (v2 == 0.0d) {
                    v2 = 0.0d;
                }
                this.axis.entries[i2] = (float) v2;
                v2 += interval;
            }
        }
        // Decimals follow the interval's size: 0.25 gives ceil(0.602) = 1 decimal, 0.05 gives 2,
        // and intervals of 1 or more give none.
        if (interval < 1.0d) {
            this.axis.decimals = (int) Math.ceil(-Math.log10(interval));
        } else {
            this.axis.decimals = 0;
        }
    }
}
