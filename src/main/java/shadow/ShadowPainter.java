/*
 * Prepares paints, a path and gradient stop arrays for drawing shadows. The static color arrays
 * start zeroed, and the stop positions are fixed.
 */
package shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPainter {

    public static final int[] ambientColors = new int[3];
    public static final float[] ambientPositions = {0f, 0.5f, 1f};
    public static final int[] spotColors = new int[4];
    /**
     * Four stops for four colors, with the first two both at 0.
     */
    public static final float[] spotPositions = {0f, 0f, 0.5f, 1f};

    public final Path path = new Path();
    public final Paint fillPaint = new Paint();
    public final Paint shadowPaint = new Paint();

    /**
     * Black with alpha 68 of 255, while spotAlpha uses 20.
     */
    public int ambientAlpha = ColorUtils.setAlphaComponent(Color.BLACK, 68);
    public int spotAlpha = ColorUtils.setAlphaComponent(Color.BLACK, 20);
    // Just transparent.
    public int minAlpha = ColorUtils.setAlphaComponent(Color.BLACK, 0);
    public final Paint ambientPaint;
    public final Paint spotPaint;

    public ShadowPainter() {
        shadowPaint.setColor(ambientAlpha);

        fillPaint.setColor(Color.TRANSPARENT);

        ambientPaint = new Paint(Paint.DITHER_FLAG);
        ambientPaint.setStyle(Paint.Style.FILL);

        // Built after ambientPaint is set up, so the copy also has the dither flag and FILL style.
        spotPaint = new Paint(ambientPaint);
    }
}
