package utils;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Measures shared by the chart classes: the display metrics, dp conversion, text measuring and
 * the rounding of axis intervals.
 */
public final class ChartDefaults {

    /** The display metrics of the device. */
    public static final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

    /** Shared buffer for font metrics; valid until the next measurement. */
    public static final Paint.FontMetrics fontMetricsBuffer = new Paint.FontMetrics();

    /** Shared buffer for text bounds; valid until the next measurement. */
    public static final Rect textBoundsBuffer = new Rect();

    private ChartDefaults() {
    }

    /** Converts dp to pixels with the device density. */
    public static float convertDpToPixel(float dp) {
        return dp * metrics.density;
    }

    /** Converts dp to pixels, as convertDpToPixel. */
    public static float convertDp(float dp) {
        return convertDpToPixel(dp);
    }

    /** Returns the width and height of the text drawn with the paint. */
    public static FSize measureText(Paint paint, String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return FSize.create(paint.measureText(text), bounds.height());
    }

    /** Returns the height of the text drawn with the paint. */
    public static int measureTextHeight(Paint paint, String text) {
        Rect bounds = textBoundsBuffer;
        bounds.set(0, 0, 0, 0);
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /** Rounds the number to its first significant digit, e.g. 0.0347 to 0.03 and 347 to 300. */
    public static double roundToSignificant(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0.0d) {
            return 0.0d;
        }
        double magnitude = Math.pow(10.0d, 1 - (int) Math.ceil(Math.log10(number < 0 ? -number : number)));
        return Math.round(number * magnitude) / magnitude;
    }
}
