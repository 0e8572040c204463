// Stand-in for MPAndroidChart's chart entry: one point with an x and a y value.
package com.github.mikephil.charting.data;

/**
 * One point of a chart's data.
 */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }
}
