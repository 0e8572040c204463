// Stand-in for MPAndroidChart's point: an x and a y as floats.
package com.github.mikephil.charting.utils;

/**
 * A position in pixels.
 */
public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
