package chart;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * The drawing area of a chart: the content rectangle inside the view, the view height, and the
 * touch matrix that holds the user's zoom and scroll.
 */
public final class ViewPortHandler {
    public final RectF contentRect = new RectF();
    public final Matrix matrixTouch = new Matrix();
    public float chartHeight;
    public float scale = 1f;
    public float minScale = 1f;
    public float xScale = 1f;
    public float yScale = 1f;

    /**
     * Whether x lies within the content rectangle, allowing one pixel either side.
     */
    public final boolean isInBoundsX(float x) {
        return this.contentRect.left <= x + 1f && x - 1f <= this.contentRect.right;
    }

    /**
     * Whether y lies within the content rectangle, allowing one pixel either side.
     */
    public final boolean isInBoundsY(float y) {
        return this.contentRect.top <= y + 1f && y - 1f <= this.contentRect.bottom;
    }
}
