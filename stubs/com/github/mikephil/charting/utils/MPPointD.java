// Stand-in for MPAndroidChart's point: an x and a y as doubles.
package com.github.mikephil.charting.utils;

/**
 * A point in values or in pixels.
 */
public class MPPointD {

    public double x;
    public double y;

    private MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static MPPointD getInstance(double x, double y) {
        return new MPPointD(x, y);
    }
}
